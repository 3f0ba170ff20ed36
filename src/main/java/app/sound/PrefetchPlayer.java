/*
 * Shares PreloadPlayer's load, which creates and realizes a player for every resource up front,
 * but holds prefetched resources only while a sound plays. play stops the current sound, sets the
 * volume, prefetches, sets the loop count and starts. stop2 stops and waits, then deallocates the
 * player back to REALIZED while leaving it in its slot for the next play.
 */
package app.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class PrefetchPlayer extends PreloadPlayer {
    PrefetchPlayer(int size) {
        super(size);
    }

    public final void play(int responseId, int repeat) {
        try {
            // A null slot means load failed at or before that index.
            if (volume <= 0 || players[responseId] == null) {
                return;
            }
            if (0 <= current) {
                stop2();
            }
            VolumeControl vControl = (VolumeControl) ((Controllable) players[responseId]).getControl("VolumeControl");
            if (null != vControl) {
                vControl.setLevel(volume);
            }
            // Needed because stop2 deallocated this player; prefetch brings it back to PREFETCHED
            // before start.
            players[responseId].prefetch();
            players[responseId].setLoopCount(repeat);
            players[responseId].start();
            current = responseId;
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public final void stop2() {
        try {
            if (isPlaying()) {
                players[current].stop();
                while (players[current].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }
            if (current >= 0 && players[current] != null) {
                // deallocate frees the prefetched data but keeps the player, so a later play does
                // not have to realize it again.
                players[current].deallocate();
            }
            current = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
