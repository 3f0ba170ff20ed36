package app.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * khai báo lớp cha của các lớp quản lý âm thanh, cho phép play, stop và chỉnh volume
 * khởi tạo một trình quản lý âm thanh theo nhiều chế độ khác nhau, và có thể tùy biến
 * cho phù hợp với từng thiết bị
 */
public abstract class SoundPlayer {
    protected boolean loaded;
    protected String[] resourceNames;
    protected int size;
    protected int volume = 40;
    protected int current;
    protected Player[] players;

    /**
     * type must be 0, 1, 2 or 7; each value picks one subclass, and every subclass is sized to
     * resources.length.
     */
    public static final SoundPlayer create(int type, String[] resources) {
        SoundPlayer player = null;
        switch (type) {
            case 0: // preload and play
                player = new PreloadPlayer(resources.length);
                break;
            case 1:
                player = new LazyPlayer(resources.length);
                break;
            case 2:
                player = new PrefetchPlayer(resources.length);
                break;
            case 7:
                player = new RewindPlayer(resources.length);
                break;

        }
        // load runs before the player is returned, so a preloading mode opens and realizes every
        // resource here; its boolean result is not checked.
        player.load(resources);
        return player;
    }

    /**
     * mở file thành InputStream
     */
    protected final InputStream openStream(int responseId) {
        InputStream in = null;
        try {
            StringBuffer buffer = new StringBuffer(resourceNames[responseId]);
            in = getClass().getResourceAsStream(buffer.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return in;
    }


    /**
     * set volume
     *
     * @param vol
     */
    public final void setVolume(int vol) {
        // The volume is stored even when nothing plays, so the next play call applies it.
        this.volume = vol;
        if (!isPlaying()) {
            return;
        }
        // Only the player at current is adjusted; other players get the volume when they are next
        // played.
        VolumeControl vControl = (VolumeControl) ((Controllable) players[current]).getControl("VolumeControl");
        if (vControl == null) {
            return;
        }
        vControl.setLevel(volume);
    }

    /**
     * kiem tra neu dang play
     */
    public final boolean isPlaying() {
        // current is -1 whenever nothing is selected; every stop2 resets it to that.
        if (current < 0 || players[current] == null || players[current].getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    /**
     * 40 is the same as the initial volume. At 0 every play method returns early, so disabling
     * also silences later calls.
     */
    public final void setEnabled(boolean on) {
        if (on) {
            setVolume(40);
        } else {
            setVolume(0);
            if (isPlaying() && volume <= 0) {
                stop2();
            }
        }
    }

    public final int getVolume() {
        return volume;
    }

    /**
     * load nhạc trước
     */
    protected abstract boolean load(String[] urls);

    /**
     * play nhac
     */
    public abstract void play(int resourceIndex, int repeat);

    /**
     * stop nhac
     */
    public abstract void stop2();

}
