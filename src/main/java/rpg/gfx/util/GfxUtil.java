/*
 * Static helpers for drawing and sound. They cover a shared random source, a font measured once
 * for character width and line height, integer sine and cosine from a quarter-wave table, a
 * reusable StringBuffer, and text drawing that centres lines on x = 104. Sound goes through one
 * SoundPlayer created by init, which must run before any sound call. soundOn and currentTrack let
 * setVolume and refreshLast restart the music.
 */
package rpg.gfx.util;

import java.util.Random;

import app.sound.SoundPlayer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GfxUtil {
    private static Random random = new Random();
    private static Font font;
    static {
        // Font.getFont(0, 0, 8) asks for the system face, plain style and small size. This static
        // block comes before CHAR_WIDTH and fontHeight, so font is set when they are initialised.
        GfxUtil.font = Font.getFont(0, 0, 8);
    }
    public static final int CHAR_WIDTH = GfxUtil.font.charWidth('\u4ed9');
    public static final int fontHeight = GfxUtil.font.getHeight();
    public static void fillBand(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        // The band always spans the full 208-pixel width, whatever x and width are. The clip is
        // left set to the band afterwards.
        g.setClip(0, y, 208, height);
        g.setColor(color);
        g.fillRect(0, y, 208, height);
    }
    
    /**
     * Masking with Integer.MAX_VALUE clears the sign bit, so with positive set the result is in 0
     * to bound - 1. Without it the remainder can be negative, for example -7 % 5 = -2.
     */
    public static final int nextRandom(final int bound, final boolean positive) {
        int nextInt = GfxUtil.random.nextInt();
        if (positive) {
            nextInt = (nextInt & Integer.MAX_VALUE);
        }
        return nextInt % bound;
    }

    // sine of 0..90 degrees, scaled by 1024
    private static final int[] SIN_TABLE;

    /**
     * Folds any angle into the table's 0 to 90 range. For example, 200 becomes -SIN_TABLE[20], and
     * -30 becomes 330, which gives -SIN_TABLE[30].
     */
    public static final int sin(final int angle) {
        int n;
        if ((n = angle % 360) < 0) {
            n += 360;
        }
        if (n <= 90) {
            return GfxUtil.SIN_TABLE[n];
        }
        if (n <= 180) {
            return GfxUtil.SIN_TABLE[180 - n];
        }
        if (n <= 270) {
            return -GfxUtil.SIN_TABLE[n - 180];
        }
        return -GfxUtil.SIN_TABLE[360 - n];
    }

    public static final int cos(final int angle) {
        // Cosine is the sine shifted by 90 degrees, so it uses the same folding.
        return sin(angle + 90);
    }

    private GfxUtil() {
    }

    private static SoundPlayer soundPlayer;
    private static boolean soundOn;

    public static final void init(final String[] sounds) {
        GfxUtil.soundPlayer = SoundPlayer.create(1, sounds);
    }

    public static final boolean isPaused() {
        return GfxUtil.soundOn;
    }

    public static final void setPaused(final boolean b) {
        // Stores the flag and passes it on to the player.
        GfxUtil.soundOn = b;
        GfxUtil.soundPlayer.setEnabled(b);
    }

    private static void toggleSound() {
        GfxUtil.soundOn = !GfxUtil.soundOn;
    }

    private static int currentTrack = -1;
    /**
     * The track is remembered even when sound is off, so refreshLast can restart it later. A
     * negative track only stops playback.
     */
    public static final void playTrack(final int track, final int loops) {
        GfxUtil.currentTrack = track;
        if (GfxUtil.soundOn) {
            final int loopCount = loops;
            final int trackIndex = track;
            GfxUtil.soundPlayer.stop2();
            if (trackIndex >= 0) {
                GfxUtil.soundPlayer.play(trackIndex, loopCount);
            }
            return;
        }
        GfxUtil.soundPlayer.stop2();
    }

    public static final void stopSound() {
        GfxUtil.soundPlayer.stop2();
    }

    /**
     * Crossing zero flips soundOn. A volume of 0 or less turns sound off. A volume above 0 while
     * sound is off turns it on and restarts track 0 with a loop count of -1.
     */
    public static final void setVolume(final int volume) {
        GfxUtil.soundPlayer.setVolume(volume);
        if (volume <= 0 && GfxUtil.soundOn) {
            toggleSound();
        }
        if (volume > 0 && !GfxUtil.soundOn) {
            toggleSound();
            GfxUtil.currentTrack = 0;
            playTrack(0, -1);
        }
    }
    
    private static StringBuffer sharedBuffer;
    public static final int lineSpacing;

    public static final int getVolume() {
        return GfxUtil.soundPlayer.getVolume();
    }

    public static final void refreshLast() {
        playTrack(GfxUtil.currentTrack, -1);
    }

    /**
     * Every caller gets the same buffer back, so its contents must be used before the next call.
     */
    public static final StringBuffer getClearedBuffer() {
        final int length = GfxUtil.sharedBuffer.length();
        GfxUtil.sharedBuffer.delete(0, length);
        return GfxUtil.sharedBuffer;
    }

    // Draws the CR LF separated lines after skipLines; returns true once the end of the text was reached
    public static boolean drawWrappedText(final Graphics g, final String text, int skipLines, int maxLines, final int x, int y, final int lineHeight, final int color) {
        // For example, with "A\r\nB", skipLines 0 and maxLines 5, the first pass finds '\r' at 1,
        // draws "A" and sets start to 3. The second pass finds no '\r', draws "B" and returns
        // true. Lines are only drawn once skipLines has counted below zero.
        int start = 0;
        int result = 0;
        int indexOf;
        do {
            indexOf = text.indexOf('\r', start);
            if (--skipLines < 0) {
                --maxLines;
                if (indexOf == -1) {
                    g.drawString(text.substring(start), 104, y, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    g.drawString(text.substring(start, indexOf), 104, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += lineHeight;
            }
            start = indexOf + 2;
        } while (indexOf >= 0 && maxLines > 0);
        // The result is false when maxLines ran out before the last line was reached.
        if (indexOf < 0) {
            result = 1;
        }
        return result != 0;
    }

    /**
     * Cuts the text into pieces of n characters, with a shorter last piece. For example, "abcdefg"
     * with n 3 gives "abc", "def" and "g", and an empty string gives no pieces.
     */
    public static String[] splitText(final String s, final int n) {
        int length;
        if (s.length() % n == 0) {
            length = s.length() / n;
        }
        else {
            length = s.length() / n + 1;
        }
        final String[] array = new String[length];
        for (int i = 0; i < length; ++i) {
            if ((i + 1) * n > s.length()) {
                array[i] = s.substring(i * n, s.length());
            }
            else {
                array[i] = s.substring(i * n, (i + 1) * n);
            }
        }
        return array;
    }

    public static final void drawText(final Graphics g, final String str, final int x, final int y, final int anchor, final int unused, final int color) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }
    static {
        SIN_TABLE = new int[] { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
    }
    static {
        GfxUtil.sharedBuffer = new StringBuffer();
        // Adds 3 pixels of spacing to the font height.
        lineSpacing = GfxUtil.fontHeight + 3;
    }
}
