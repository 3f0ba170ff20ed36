/*
 * Full-screen canvas, shared as one instance, that draws the top of a stack of GameManager screens
 * and passes key and pointer input to the shared KeyQueue and KeyPadInput. push adds a screen;
 * each paint draws whichever screen is on top and hands it the key queue, and hideNotify asks that
 * screen to show its pause state. The painting flag is set for the length of paint and read
 * through isIdle, which BaseMidlet's frame loop uses to avoid asking for repaints while a paint is
 * still running.
 */
package app.view;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.input.KeyPadInput;
import app.input.KeyQueue;
import rpg.extend.game.GameManager;

/*
 * The MIDlet's views, it's a Canvas.
 */
public final class GameView extends Canvas {
    private static GameView instance;
    private GameManager screen;
    private Stack screens = new Stack();
    private KeyQueue keys;
    private KeyPadInput pointer;
    /**
     * volatile because paint writes it on the UI thread and the frame thread in BaseMidlet reads
     * it.
     */
    private volatile boolean painting;
    private Font font;
    private int frames;

    public static GameView getInstance() {
        // The first call creates the view; every later call returns that same instance.
        if (instance == null)
            instance = new GameView();
        return instance;
    }

    private GameView() {
        setFullScreenMode(true);
        keys = KeyQueue.getInstance();
        pointer = KeyPadInput.getInstance();
        painting = false;
    }

    protected final void paint(Graphics g) {
        painting = true;
        // The font is fetched once, on the first paint, and reused after that.
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);

        frames++;
        try {
            screen = topScreen();
            if (screen != null) {
                screen.paint(g);
                // The key queue is handed over after each paint, so a screen that was just pushed
                // receives it at the end of its first frame.
                screen.setKeyQueue(keys);
            } else {
                // Drawn at 10,10 only while no screen has been pushed.
                g.drawString("\u6924\u7538\u6f70\u93cd\u581c\u8d1f\u7ecc\u8f70\u7c21!!!!", 10, 10, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
            // An exception from a screen is printed and painting is still cleared below, so isIdle
            // becomes true again and the frame loop keeps going.
            ex.printStackTrace();
        }
        painting = false;

    }

    public final void keyPressed(int keys) {
        // Each press is queued; the key stays in the queue until its release clears it.
        this.keys.push(keys);
    }

    /**
     * Repeat events are ignored, so a held key shows up only through the queued press.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        this.keys.clearKey(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // Pointer events go to KeyPadInput unchanged, as press, release and drag (onRepeat).
        pointer.press(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        pointer.release(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        pointer.onRepeat(x, y);
    }

    /**
     * Pause the current MIDlet's views.
     */
    protected final void hideNotify() {
        // Runs when the canvas is hidden or the app is paused; with no screen pushed, nothing
        // happens.
        GameManager screen = topScreen();
        if (screen != null) {
            screen.showPause();
        }
    }

    public final void push(GameManager newScreen) {
        screens.push(newScreen);
    }

    private GameManager topScreen() {
        if (screens.empty()) {
            return null;
        }
        // peek leaves the screen on the stack, so the same screen is painted every frame until
        // another one is pushed.
        return (GameManager) screens.peek();
    }

    public final boolean isIdle() {
        return !painting;
    }

}
