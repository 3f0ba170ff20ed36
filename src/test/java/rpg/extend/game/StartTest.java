/*
 * Walks the title side of the game from launch by pressing keys and reading private view and sound
 * fields through Play.field, checking the state number and settings after each step. Tests run in
 * name order and each begins from Play.start.
 */
package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.view.Play;
import rpg.extend.ui.UiDraw;
import rpg.gfx.util.GfxUtil;

/** Jobs 1, 2, 6 and 7 of the title side: launch, intro prompt, loading, sound, help and about. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * Reads the view's private state field; other tests in this package call it too, so its
	 * numbers are shared, with 2 being the title menu.
	 */
	static int state(GameManager game) throws Exception {
		return ((Integer) Play.field(game.view, "state")).intValue();
	}

	@Test
	public void a_launchPromptAndLoading() throws Exception {
		GameManager game = Play.start();
		Play.frames(40);
		assertEquals(27, state(game));
		// Left soft key on the "sound on?" prompt: sound on, the jingle (track 1) once.
		Play.press(Play.LEFT_SOFT);
		assertTrue(GfxUtil.isPaused());
		assertEquals(40, GfxUtil.getVolume());
		assertEquals(new Integer(1), Play.field(GfxUtil.class, "currentTrack"));
		// Waits at most 100 frames for the loading state 1; 20 more frames then reach the title
		// menu.
		int frames = 0;
		while (state(game) != 1 && frames++ < 100) {
			Play.frames(1);
		}
		assertEquals(1, state(game));
		Play.frames(20);
		// Loading is done: slot headers read, UI sprites loaded, title menu with its loop (track 0).
		assertEquals(2, state(game));
		assertFalse(GameScreen.isSlotUsed(0));
		assertNotNull(UiDraw.sprites);
		assertEquals(new Integer(0), Play.field(GfxUtil.class, "currentTrack"));
	}

	@Test
	public void b_volumeBarAndMusic() throws Exception {
		GameManager game = Play.start();
		for (int i = 0; i < 3; i++) {
			// Three RIGHTs then OK pick the fourth title entry, whose dialog holds the volume bar.
			Play.press(Play.RIGHT);
		}
		Play.press(Play.OK);
		assertNotNull(Play.field(game.view, "dialog"));
		Play.press(Play.RIGHT);
		// Volume moves in steps of 20: from 40, RIGHT gives 60; four LEFTs give 40, 20, 0 and then
		// stay at 0.
		assertEquals(60, GfxUtil.getVolume());
		for (int i = 0; i < 4; i++) {
			Play.press(Play.LEFT);
		}
		assertEquals(0, GfxUtil.getVolume());
		// At volume 0 isPaused is false, and it is true again once the volume rises to 20.
		assertFalse(GfxUtil.isPaused());
		Play.press(Play.RIGHT);
		assertEquals(20, GfxUtil.getVolume());
		assertTrue(GfxUtil.isPaused());
		Play.press(Play.RIGHT_SOFT);
		assertNull(Play.field(game.view, "dialog"));
		assertEquals(2, state(game));
	}

	@Test
	public void c_helpAndAboutPages() throws Exception {
		GameManager game = Play.start();
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		assertEquals(10, state(game));
		String help = (String) Play.field(game.view, "textContent");
		Play.press(Play.RIGHT);
		// One RIGHT scrolls the text by 5 and LEFT scrolls it back to 0.
		assertEquals(new Integer(5), Play.field(game.view, "textScroll"));
		Play.press(Play.LEFT);
		assertEquals(new Integer(0), Play.field(game.view, "textScroll"));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, state(game));
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		assertEquals(11, state(game));
		assertNotSame(help, Play.field(game.view, "textContent"));
		assertTrue(help.indexOf("\r\n") > 0);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, state(game));
	}

	@Test
	public void d_valueEditor() throws Exception {
		GameManager game = Play.start();
		game.view.setState(30);
		// Key 3 types 3 into the first value; the left soft key moves on; the right soft key leaves.
		Play.press(51);
		Play.press(Play.LEFT_SOFT);
		assertEquals(new Integer(1), Play.field(game.view, "cheatIndex"));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, state(game));
		assertEquals(3, ((int[]) Play.field(GameScreen.class, "cheatValues"))[0]);
	}
}
