/*
 * Starts a once-per-second countdown for the fragment's machine leaderboard and stores the timer
 * in fragment.leaderboardTimeRemaining. Each tick, and the finish, posts a runnable to the
 * fragment that refreshes the leaderboard timer from info.endDate.
 */
package ata.crayfish.casino.fragments;

import android.os.CountDownTimer;

import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;

class LeaderboardTimerStarter implements Runnable {
    final SlotsFragment fragment;
    final UserLeaderboardInfo info;

    LeaderboardTimerStarter(SlotsFragment fragment, UserLeaderboardInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public void run() {
        // The seconds left (endDate minus current server time) are multiplied by 1000 to get
        // milliseconds. For example, endDate 1000 with server time 940 gives 60000 ms, or about 60
        // ticks.
        fragment.leaderboardTimeRemaining = new CountDownTimer((info.endDate - fragment.core.getCurrentServerTime()) * 1000L, 1000L) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // millisUntilFinished is ignored; the fragment recomputes the display from endDate
                // itself.
                fragment.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateMachineLeaderboardTimer(info.endDate);
                    }
                });
            }

            @Override
            public void onFinish() {
                fragment.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateMachineLeaderboardTimer(info.endDate);
                    }
                });
            }
        }.start();
    }
}
