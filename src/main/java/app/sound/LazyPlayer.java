/*
 * Plays each sound by building a new Player from its resource stream on every play call and
 * disposing of it on stop, so only the sound now playing holds media resources. load only records
 * the resource names. play stops whatever is current, opens the stream with openStream, picks a
 * content type from the name, then realizes, prefetches, sets volume and loop count and starts.
 * stop2 stops the player, waits for it to leave STARTED, then deallocates, closes and clears its
 * slot, and resets current.
 */
package app.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * lớp sử dụng cho chế độ Lazy
 *
 */
class LazyPlayer extends SoundPlayer {
    /**
     * current of -1 means nothing is playing; every slot stays null until play fills it.
     */
    LazyPlayer(int size) {
        this.size = size;
        current = -1;
        players = new Player[size];
    }

    protected final boolean load(String[] url) {
        this.resourceNames = url;
        // Nothing is opened here, so load always returns true and a bad name only shows up later
        // as an exception in play.
        loaded = false;
        return true;
    }

    public final void play(int responseId, int repeat) {
        // A volume of 0 or less means sound is off, so play returns before any stream is opened.
        if (volume <= 0) {
            return;
        }
        // Closing the previous player first keeps at most one Player alive at a time.
        if (0 <= current) {
            stop2();
        }
        try {
            InputStream in = openStream(responseId);
            // The first matching substring wins: "/a.mid" gives "audio/midi", and a name with none
            // of the four keeps this default.
            String contentType = "audio/unknow";
            if (resourceNames[responseId].indexOf(".mid") >= 0) {
                contentType = "audio/midi";
            } else if (resourceNames[responseId].indexOf(".wav") >= 0) {
                contentType = "audio/x-wav";
            } else if (resourceNames[responseId].indexOf(".amr") >= 0) {
                contentType = "audio/amr";
            } else if (resourceNames[responseId].indexOf(".mp3") >= 0) {
                contentType = "audio/mpeg";
            }
            players[responseId] = Manager.createPlayer(in, contentType);
            players[responseId].realize();
            players[responseId].prefetch();
            // When the player has no VolumeControl, it plays at its default level.
            VolumeControl vControl = (VolumeControl) ((Controllable) players[responseId]).getControl("VolumeControl");
            if (vControl != null) {
                vControl.setLevel(volume);
            }

            // repeat is the MMAPI loop count: 1 plays once and -1 loops until stopped.
            players[responseId].setLoopCount(repeat);
            players[responseId].start();

            // current changes only after start succeeds; on an exception it stays -1 from the
            // earlier stop2, so the player made here is closed at once.
            current = responseId;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure at any step closes the partly built player and nulls the slot, so
            // isPlaying and stop2 see nothing there.
            if (players[responseId] != null) {
                players[responseId].close();
                players[responseId] = null;
            }
        }
    }

    /**
     * stop nhac
     */
    public final void stop2() {
        try {
            if (isPlaying()) {
                players[current].stop();
                // Spins until the state leaves STARTED, so deallocate and close act on a stopped
                // player.
                while (players[current].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }
            // Runs even when the sound already ended by itself, so a finished player is still
            // closed and its slot freed.
            if (current >= 0 && players[current] != null) {
                players[current].deallocate();
                players[current].close();
                players[current] = null;
            }
            current = -1;

        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
