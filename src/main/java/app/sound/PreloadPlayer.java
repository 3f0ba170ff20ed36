/*
 * Creates and realizes one player per resource at load time, so play only has to set the volume
 * and loop count and start. Players live as long as this object: stop2 stops the current one and
 * clears current but never deallocates or closes it. PrefetchPlayer and RewindPlayer inherit this
 * load and replace play and stop2.
 */
package app.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * lưu trữ cache tất cả các âm thanh để dùng
 */
class PreloadPlayer extends SoundPlayer {
    PreloadPlayer(int size) {
        this.size = size;
        current = -1;
        players = new Player[size];
    }

    protected final boolean load(String[] url) {
        this.loaded = false;
        this.resourceNames = url;
        int counter = 0;
        try {
            // Walks indices 0 to size-1; size is the resource count given to the constructor.
            while (counter < size) {
                InputStream in = openStream(counter);
                String contentType = "audio/unknow";
                // Same extension test as the lazy mode: the first of ".mid", ".wav", ".amr",
                // ".mp3" found in the name sets the type.
                if (resourceNames[counter].indexOf(".mid") >= 0) {
                    contentType = "audio/midi";
                } else if (resourceNames[counter].indexOf(".wav") >= 0) {
                    contentType = "audio/x-wav";
                } else if (resourceNames[counter].indexOf(".amr") >= 0) {
                    contentType = "audio/amr";
                } else if (resourceNames[counter].indexOf(".mp3") >= 0) {
                    contentType = "audio/mpeg";
                }
                players[counter] = Manager.createPlayer(in, contentType);
                // Only realized here; start prefetches on its own when needed.
                players[counter].realize();
                counter++;
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void play(int responseId, int repeat) {
        try {
            // Volume 0 means sound is disabled, so nothing starts; nor does a slot that load left
            // without a player.
            if (volume <= 0 || players[responseId] == null) {
                return;
            }
            // Only one sound plays at a time, so the current one is stopped first.
            if (0 <= current) {
                stop2();
            }
            VolumeControl vControl = (VolumeControl) ((Controllable) players[responseId]).getControl("VolumeControl");
            if (null != vControl) {
                vControl.setLevel(volume);
            }
            players[responseId].setLoopCount(repeat);
            // Nothing resets the media time, so a player stopped partway through resumes from that
            // point when started again.
            players[responseId].start();
            current = responseId;
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public void stop2() {
        try {
            if (isPlaying()) {
                players[current].stop();
                while (players[current].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }
            // current is cleared even if the sound had already ended, so isPlaying reports false
            // afterwards.
            current = -1;

        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
