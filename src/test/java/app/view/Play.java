package app.view;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.input.KeyQueue;
import rpg.extend.game.GameManager;
import rpg.extend.game.RPGGameMidlet;

/**
 * Plays the game as the phone does, one frame at a time: the MIDlet is made as the platform makes it,
 * and each frame is GameView's paint (draw, then read the keys). Keys go in through the canvas's key
 * events. Used by tests that run under harness.MidletRunner.
 */
public final class Play {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static RPGGameMidlet midlet;
	private static final Graphics screen = Image.createImage(208, 208).getGraphics();

	/** Starts the MIDlet once; later calls return the same game. */
	public static GameManager start() {
		if (midlet == null) {
			midlet = new RPGGameMidlet();
		}
		return GameManager.getInstance();
	}

	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			GameView.getInstance().paint(screen);
		}
	}

	/** Presses a key for one frame, releases it and lets one more frame pass. */
	public static void press(int keyCode) {
		GameView view = GameView.getInstance();
		view.keyPressed(keyCode);
		frames(1);
		view.keyReleased(keyCode);
		frames(1);
	}

	/** Goes through the intro (sound off) and the loading screen to the title menu. */
	public static GameManager toTitle() {
		GameManager game = start();
		frames(40);
		press(RIGHT_SOFT);
		frames(200);
		return game;
	}

	/** Reads a field the game keeps private, declared in the object's class or a superclass; a Class reads a static one. */
	public static Object field(Object o, String name) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	public static KeyQueue keys() {
		return KeyQueue.getInstance();
	}
}
