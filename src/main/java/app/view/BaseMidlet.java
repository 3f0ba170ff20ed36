/*
 * Connects the single GameView to the display and runs a background thread that keeps asking it to
 * repaint at a limited rate. The constructor calls getApp, takes the GameView singleton, lets the
 * subclass set it up in initView, detects older devices from the platform property, and starts the
 * thread on this object. run picks one of two loops that differ only in whether they wait for each
 * paint to finish. Each loop acts only while the view is not painting, sleeps until at least 90 ms
 * have passed since the last repaint request, then repaints. pauseApp, startApp and destroyApp
 * pass the lifecycle on to the view and the display.
 */
package app.view;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The BaseMidlet is the MIDlet's "controller" object. Only one instance
 * should be created. Nothing here is game-specific.
 */
public abstract class BaseMidlet extends MIDlet implements Runnable {
    /**
     * When limitFps is set, counts frames 0 to 4 and wraps back to 0.
     */
    private static int frame;
    private static boolean limitFps = true;
    private GameView view;
    private Display display;
    private boolean legacyDevice;
    private boolean running = false;

    protected BaseMidlet() {
        // The returned instance is not kept here.
        getApp();
        view = GameView.getInstance();
        // Called from this superclass constructor, so a subclass override runs before the
        // subclass's own field initializers.
        initView(view);
        display = Display.getDisplay(this);
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            // true only when the platform string contains "N70" or "N72"; a missing property
            // leaves it false.
            legacyDevice = (platform.indexOf("N72") >= 0 || platform.indexOf("N70") >= 0) ? true : false;
        }
        // The loop starts before startApp puts the view on screen, and it repaints whether the
        // view is shown or not.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Get the newly created application.
     */
    protected abstract BaseMidlet getApp();

    /**
     * Initialize the views
     */
    protected abstract void initView(GameView view);

    /**
     * Ends the MIDlet.
     */
    public abstract void exit();

    protected void pauseApp() {
        // The view passes this on so the top screen can show its pause state.
        view.hideNotify();
    }

    protected void startApp() {
        display.setCurrent(view);
    }

    /**
     * Final cleanup. This is called when the MIDLet subclass is instructed to be destroyed.
     *
     * @param unconditional to force the destroyApp
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Removing the current displayable does not stop the repaint thread.
        display.setCurrent(null);
    }


    /**
     * Update the game every frame.
     */
    public void run() {
        if (legacyDevice) {
            try {
                long elapsed = 0;
                long startTime = System.currentTimeMillis();
                frame = 0;
                startTime = System.currentTimeMillis();
                while (true) {

                    // While a paint is running, the body is skipped and the loop checks again at
                    // once, without sleeping.
                    if (view.isIdle()) {
                        elapsed = System.currentTimeMillis() - startTime;
                        // Keeps about 90 ms between repaint requests: if 30 ms have passed, it
                        // sleeps 60 ms.
                        if (elapsed < 90) {
                            Thread.sleep(90 - elapsed);
                        }
                        view.repaint();
                        // Blocks until the queued paint has finished, so on these devices timing
                        // for the next frame starts after painting completes.
                        view.serviceRepaints();
                        startTime = System.currentTimeMillis();
                        if (limitFps) {
                            // Counts 1, 2, 3, 4, then wraps to 0 instead of reaching 5.
                            if (++frame == 5) {
                                frame = 0;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                long elapsed = 0;
                long startTime = System.currentTimeMillis();
                frame = 0;
                startTime = System.currentTimeMillis();
                while (true) {

                    if (view.isIdle()) {
                        elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed < 90) {
                            Thread.sleep(90 - elapsed);
                        }
                        // repaint only queues a paint here; the painting flag checked through
                        // isIdle keeps the next request from being made while a paint is in
                        // progress.
                        view.repaint();
                        startTime = System.currentTimeMillis();
                        if (limitFps) {
                            if (++frame == 5) {
                                frame = 0;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
