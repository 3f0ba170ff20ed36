package app.view;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import rpg.extend.game.GameManager;

/** Jobs 9 and 10: the pause screen when the canvas is hidden or the MIDlet paused, and touch keys. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasTest {

	private static int stateId(GameManager game) throws Exception {
		return ((Integer) Play.field(game, "stateId")).intValue();
	}

	private static void touch(int x, int y) {
		GameView.getInstance().pointerPressed(x, y);
		Play.frames(1);
		GameView.getInstance().pointerReleased(x, y);
		Play.frames(1);
	}

	@Test
	public void a_pauseAndReturn() throws Exception {
		GameManager game = Play.toTitle();
		GameView.getInstance().hideNotify();
		Play.frames(3);
		assertEquals(5, stateId(game));
		Play.press(Play.OK);
		assertEquals(5, stateId(game));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(0, stateId(game));
		GameManager.midlet.pauseApp();
		Play.frames(1);
		assertEquals(5, stateId(game));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(0, stateId(game));
	}

	@Test
	public void b_touchKeypad() throws Exception {
		GameManager game = Play.start();
		// Left soft key rectangle picks the menu item (help), right soft key rectangle goes back.
		for (int i = 0; i < 3; i++) {
			Play.press(Play.LEFT);
		}
		touch(30, 305);
		assertEquals(new Integer(10), Play.field(game.view, "state"));
		touch(200, 305);
		assertEquals(new Integer(2), Play.field(game.view, "state"));
		// The 0 and 9 rectangles push the key bits of 0 and 9.
		GameView.getInstance().pointerPressed(225, 145);
		assertEquals(512, Play.keys().getCurrentKey());
		GameView.getInstance().pointerReleased(225, 145);
		GameView.getInstance().pointerPressed(225, 175);
		assertEquals(131072, Play.keys().getCurrentKey());
		GameView.getInstance().pointerReleased(225, 175);
		assertEquals(0, Play.keys().getCurrentKey());
	}

}
