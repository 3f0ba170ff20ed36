package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.view.Play;

/** Jobs 5 and 8: "more games" and "exit" leave through the platform request and notifyDestroyed. */
@RunWith(harness.MidletRunner.class)
public class ExitTest {

	/** Whether notifyDestroyed was called since the last look. */
	private static boolean destroyed() throws Exception {
		java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		boolean was = f.getBoolean(GameManager.midlet);
		f.setBoolean(GameManager.midlet, false);
		return was;
	}

	@Test
	public void moreGamesThenExit() throws Exception {
		GameManager game = Play.toTitle();
		// More games: back returns to the title, yes opens the address and ends the MIDlet.
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		assertEquals(29, StartTest.state(game));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, StartTest.state(game));
		Play.press(Play.OK);
		assertFalse(destroyed());
		Play.press(Play.OK);
		assertTrue(destroyed());
		Play.press(Play.RIGHT_SOFT);
		// Exit: confirm (back returns), then the promo screen, then the MIDlet ends.
		Play.press(Play.LEFT);
		Play.press(Play.LEFT);
		Play.press(Play.LEFT);
		Play.press(Play.OK);
		assertEquals(17, StartTest.state(game));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, StartTest.state(game));
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(28, StartTest.state(game));
		assertFalse(destroyed());
		Play.press(Play.RIGHT_SOFT);
		assertTrue(destroyed());
	}
}
