/*
 * Holds a tournament's end time and its remaining time, which the adapter recomputes as end time
 * minus current server time, floored at zero.
 */
package ata.crayfish.casino.adapters;

class Times {
    private long endTime;
    private long remainingTime;

    public Times(long endTime, long remainingTime) {
        this.endTime = endTime;
        this.remainingTime = remainingTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }
}
