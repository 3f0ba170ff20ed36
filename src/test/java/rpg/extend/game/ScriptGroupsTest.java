/*
 * Drives script chunks built with the Chunks helpers through SequenceManager against one field
 * scene on map 0, one test per group of system commands, and checks their effects on the save, the
 * scene and its sprites. The tests run in name order and share the static scene, which the first
 * call to field() creates by starting a new game. State such as gold and party members carries
 * from one test to the next, so tests that add gold spend it back to zero. run() wraps each chunk
 * in a ByteReader, starts them together on a canvas and steps frames until the script ends or its
 * frame budget runs out.
 */
package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static rpg.extend.script.Chunks.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.view.GameView;
import app.view.Play;
import rpg.extend.script.ByteReader;
import rpg.extend.script.SequenceManager;
import rpg.game.sprite.Sprite;

/** One test per command group: chunks run through SequenceManager and the scene's WorldCanvas, one step a frame, on map 0. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptGroupsTest {
	/**
	 * Set once by field() and replaced in h_tradeBattleAndMap after the map change, so later runs
	 * target the new map's canvas.
	 */
	static GameScene2 scene;
	static final GameSave save() { return GameSave.getInstance(); }

	/**
	 * Lazily enters the field: the new game gets 30 frames before currentScene is read, and the
	 * greeting dialogs are closed so each test starts on an idle scene.
	 */
	static GameScene2 field() {
		if (scene == null) {
			GameManager game = Play.toTitle();
			Play.press(Play.OK);                  // new game: the start zone's script greets
			Play.frames(30);
			scene = game.currentScene;
			closeDialogs();
		}
		return scene;
	}

	/**
	 * Presses OK at most 20 times, three frames apart; it asserts nothing, so a scene still busy
	 * after that is returned as it is.
	 */
	static void closeDialogs() {
		for (int i = 0; i < 20 && !scene.isIdle(); i++) {
			Play.press(Play.OK);
			Play.frames(3);
		}
	}

	/**
	 * Runs on the current scene's map canvas; field() is called first so the scene exists.
	 */
	static void run(byte[]... chunks) {
		run(field().map, chunks);
	}

	static void run(rpg.extend.script.CanvasBase canvas, byte[]... chunks) {
		ByteReader[] rs = new ByteReader[chunks.length];
		for (int i = 0; i < chunks.length; i++) rs[i] = reader(chunks[i]);
		// start must accept the readers, else the test fails here rather than waiting on a script
		// that never began.
		assertTrue(SequenceManager.getInstance().start(rs, canvas));
		// At most 60 frames: a script blocked on an open dialog is still running when run returns,
		// which a_dialogueWaitsForOk relies on.
		for (int i = 0; i < 60 && SequenceManager.getInstance().isRunning(); i++) Play.frames(1);
	}

	@Test
	public void a_dialogueWaitsForOk() throws Exception {
		field();
		run(chunk(decl(0, 2), sys(109, p(0), ps("Elder：first"), p(2), p(0)),
			ifs(when(0, new byte[][] {cmp(var(0), 4, imm(0))}, sys(141, pv(0)), sys(705))),
			sys(231, ps("timed")), sys(703)));
		Play.frames(10);
		assertFalse(scene.isIdle());
		assertTrue(SequenceManager.getInstance().isRunning());    // waits on the open box
		Play.press(Play.OK);
		Play.press(Play.OK);
		Play.frames(2);
		assertFalse(SequenceManager.getInstance().isRunning());
		assertFalse(scene.isIdle());                              // the timed box is up
		Play.frames(30);
		assertTrue(scene.isIdle());                               // and closed by itself
	}

	@Test
	public void b_actors() throws Exception {
		field();
		Sprite elder = scene.getSprite(3);
		run(chunk(decl(0, 2), sys(130, p(3), p(3), p(3)),                  // teleport to tile (3,3)
			sys(112, p(3), pv(0)), sys(204, p(11), pv(0), p(0)),          // gold += x in pixels * 100
			sys(104, p(3), p(2), p(1)),
			sys(107, p(3), p(6), p(3)),                                   // walk to tile (6,3)
			ifs(when(0, new byte[][] {cmp(var(1), 4, imm(0))}, sys(128, p(3), pv(1)), sys(705))), sys(120, p(3)), sys(126, p(3), p(0)), sys(703)));
		// The teleport puts the elder's x at the centre of tile 3, 3*16+8 = 56 pixels, so the gold
		// is 56*100 = 5600.
		assertEquals(56 * 100, save().getGold());
		assertFalse(elder.isVisible());
		// Centre of tile 6: 6*16+8 = 104.
		assertEquals(104, elder.posX >> 10);
		run(chunk(sys(121, p(3)), sys(126, p(3), p(1)), sys(104, p(3), p(2), p(1))));
		assertEquals(2 | Integer.MIN_VALUE, elder.getFlags());
		assertTrue(elder.isVisible());
		// Spends all gold so the next test's absolute gold checks start from zero.
		save().spendGold(save().getGold());
	}

	@Test
	public void c_giveAndTake() throws Exception {
		field();
		run(chunk(sys(204, p(7), p(0), p(3)), sys(229, p(7), p(0), p(1)),    // herbs +3 -1
			sys(204, p(6), p(2), p(1)), sys(204, p(11), p(3), p(0)), sys(229, p(10), p(1), p(0))));
		assertEquals(2, save().getKeyItemCount(0));
		assertEquals(1, save().getItemCount(2));
		// 200 holds only because b_actors left the gold at zero.
		assertEquals(200, save().getGold());
	}

	@Test
	public void d_storyAndParty() throws Exception {
		field();
		save().getHero(0).setHp(1);
		int members = save().countPartyMembers();
		run(chunk(decl(0, 1), sys(218, p(0), p(4)), sys(223, p(1), p(2)), sys(225, pv(0))));
		assertEquals(4, save().getPartyCommands()[0]);
		assertEquals(members + 1, save().countPartyMembers());
		assertTrue(save().getHero(0).getHp() > 1);
		run(chunk(sys(223, p(0), p(2))));
		assertEquals(members, save().countPartyMembers());
	}

	@Test
	public void e_cameraAndScene() throws Exception {
		field();
		run(chunk(sys(212, p(19), p(19)), sys(139, p(7), p(0), p(9), p(0), p(0)), sys(139, p(2), p(4), p(1), p(0), p(0))));
		Play.frames(10);
		// The view is 208 pixels wide, so centring on tile 19 gives 19*16-104 = 200.
		assertEquals(19 * 16 - 104, scene.cameraX >> 10);                  // centred on tile 19
		assertTrue(GameConfig.hasEntry(0, 9));
		assertTrue(scene.shakeOffset != 0);
		int gold = save().getGold();
		run(chunk(decl(0, 2), sys(213), sys(139, p(2), p(0), p(0), p(0), p(0)), sys(210, pv(0)), sys(204, p(11), pv(0), p(0))));
		Play.frames(10);
		assertEquals(0, scene.cameraX >> 10);                              // back on the hero
		assertEquals(0, scene.shakeOffset);
		assertEquals(gold + 208 * 100, save().getGold());                  // view width
		save().spendGold(save().getGold());
	}

	@Test
	public void f_inputAndDrawing() throws Exception {
		field();
		int gold = save().getGold();
		// The key is held before the script starts so the 400 read sees it, and released
		// afterwards so it does not carry into later tests.
		GameView.getInstance().keyPressed(Play.LEFT);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(8, 8);
		// A separate WorldCanvas over an 8x8 image lets the drawing commands be read back pixel by
		// pixel.
		run(new rpg.extend.script.WorldCanvas(img.getGraphics(), field()), chunk(decl(0, 1), sys(400, pv(0)),
			sys(204, p(11), pv(0), p(0)), sys(402), sys(600, p(1), p(2), p(3)), sys(604, p(2), p(2), p(4), p(4))));
		GameView.getInstance().keyReleased(Play.LEFT);
		int[] px = new int[1];
		// Reads the single pixel at (3,3), which the 604 fill covers.
		img.getRGB(px, 0, 1, 3, 3, 1, 1);
		assertEquals(gold + 400, save().getGold());                        // left reads as digit 4
		assertEquals(0x010203, px[0] & 0xffffff);                          // 600 colour, 604 fill
		save().spendGold(save().getGold());
	}

	@Test
	public void g_flow() throws Exception {
		field();
		int herbs = save().getKeyItemCount(0);
		// 702 restarts chunk 0 until v0 is 3 (its pools stay); chunk 1's 706 rewinds to chunk 0 once more: v0 4
		run(chunk(decl(0, 1), set(0, new byte[][] {var(0), imm(1)}, 10), sys(204, p(7), p(0), p(1)),
				ifs(when(0, new byte[][] {cmp(var(0), 1, imm(3))}, sys(702)))),
			chunk(decl(0, 1), ifs(when(0, new byte[][] {cmp(var(0), 4, imm(0))}, set(0, new byte[][] {imm(1)}), sys(706, p(0))))));
		Play.frames(5);
		assertEquals(herbs + 4, save().getKeyItemCount(0));
		run(chunk(sys(704, p(0))));                                        // script.bin chunk 0: the sign's line
		assertFalse(scene.isIdle());
		closeDialogs();
		assertFalse(SequenceManager.getInstance().isRunning());
	}

	@Test
	public void h_tradeBattleAndMap() throws Exception {
		field();
		run(chunk(sys(222, p(0))));
		assertEquals(3, scene.phase);                              // trade screen
		scene.resetState();
		run(chunk(sys(230, p(1), p(6), p(10))));
		Play.frames(40);
		GameScene2 room = GameManager.getInstance().currentScene;
		assertEquals(1, room.getFocusId());
		assertEquals(104, room.getHero().posX >> 10);
		// Later runs go through field(), so pointing scene at the new room sends the battle
		// command to map 1's canvas.
		scene = room;
		run(chunk(sys(219, p(1), p(0), p(-1), p(0), p(1))));
		assertNotNull(GameManager.getInstance().getSubScene());            // battle
	}
}
