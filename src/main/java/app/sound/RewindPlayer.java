/*
 * Plays the players preloaded by PreloadPlayer.load but always from the beginning. play stops the
 * current sound, sets the volume, prefetches, seeks to time 0, sets the loop count and starts.
 * stop2 only stops the player and clears current, keeping it prefetched for the next play.
 */
package app.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// rewinds the preloaded player to the start before each play
final class RewindPlayer extends PreloadPlayer {
    RewindPlayer(int size) {
        super(size);
    }

    public final void play(int responseId, int repeat) {
        try {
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
            // A player already prefetched is left as it is; one only realized is prefetched here
            // so the seek below can work on it.
            players[responseId].prefetch();
            try {
                // A failed seek is ignored, so a player that cannot seek still starts from
                // wherever it stopped.
                players[responseId].setMediaTime(0);
            } catch (Exception exc) {

            }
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
            // Unlike the prefetch mode, nothing is deallocated here, so the player stays ready for
            // an immediate restart.
            current = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
