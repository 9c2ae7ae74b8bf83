/*
 * Tracks one sound. The constructor starts referenceCount at 1 and playCount at 0. The public
 * playing and startTime fields begin as false and 0 for callers to update.
 */
package ata.crayfish.casino.models;

public class SoundItem {
    public int sound;
    public int raw_id;
    public int referenceCount;
    public int playCount;
    public int duration;

    public boolean playing = false;
    public long startTime = 0;

    public SoundItem(int sound, int raw_id, int duration) {
        this.sound = sound;
        this.raw_id = raw_id;
        this.referenceCount = 1;
        this.playCount = 0;
        this.duration = duration;
    }
}
