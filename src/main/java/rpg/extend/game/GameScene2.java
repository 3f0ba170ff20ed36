/*
 * Runs one map scene as a phase-driven state machine. update() keeps sprites, script steps and the
 * camera moving in the roaming phases and builds the destination menu in phase 17. It reacts to
 * soft keys and the back key only once isReady() holds. paint() picks a draw path by phase, and
 * paintScene() stacks map, sprites, flash, place name, screen effect, then dialog and menu.
 * Loading is spread over repeated calls to the static advanceLoad(), which builds the scene into
 * the static current field and then runs one loading step per call.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.tile.TileMap;
import app.resource.ResourceReader;
import rpg.extend.menu.ItemList;
import rpg.extend.menu.QuestDialog;
import rpg.extend.menu.ScreenManager;
import rpg.extend.menu.ShopItemList;
import rpg.extend.script.ByteReader;
import rpg.extend.script.CanvasBase;
import rpg.extend.script.SequenceManager;
import rpg.extend.script.WorldCanvas;
import rpg.extend.ui.MenuPanel;
import rpg.extend.ui.MessageWindow;
import rpg.extend.ui.UiDraw;
import app.anim.AnimFrame;
import app.anim.Stage;
import rpg.pathfinding.Callback;
import rpg.pathfinding.Listener;
import rpg.game.sprite.Sprite;
import rpg.gfx.util.GfxUtil;

/**
 * Map scene whose update and paint are both dispatched on phase. The dialog and menu
 * windows call back into it through run, onFinish and onEvent.
 */
public final class GameScene2 extends Stage implements Callback, Listener {
	/**
	 * Set to a new WorldCanvas by loadScene(); onEntryReady() hands it to SequenceManager.start()
	 * as the canvas that entry scripts run against.
	 */
	CanvasBase map;
	/** 对话消息窗口 */
	private MessageWindow dialog;
	/** 菜单面板（目的地选择等） */
	private MenuPanel menu;
	/** 界面管理器 */
	private static ScreenManager screenManager;

	/** 当前菜单界面 */
	private QuestDialog questDialog;
	/** 脚本状态标志（1=脚本空闲，0=脚本运行中） */
	private static int scriptIdle;
	/**
	 * Turned on and off by setScreenEffect(2, …). While on, paintScene() flips flashToggle each
	 * frame, so the screen alternates between a black fill and a white fill.
	 */
	private boolean flashing = false;
	private boolean flashToggle = false;

	/**
	 * 构造关卡场景，同时获取 GameManager 和 ScreenManager 的单例
	 */
	public GameScene2() {
		// createScene() overwrites this with the GameManager passed to advanceLoad().
		gameManager = GameManager.getInstance();
		screenManager = ScreenManager.getInstance();
	}

	/**
	 * Stores the target map and tile in the save before handing command 7 to the GameManager.
	 * Phase 1 paints and updates like phase 0.
	 */
	public final void startMove(int i, int x, int y) {
		GameSave.getInstance().setPosition(i, x, y);
		phase = 1;
		gameManager.handleCommand(7);
	}

	public final void onHeroChanged(Hero hero) {
		this.hero = hero;
	}

	public final void updateCellSprites() {
		super.updateCellSprites();
	}

	/**
	 * 主循环更新，根据当前阶段派发到各子方法
	 */
	public final void update() {
		// This switch runs every frame before the readiness check, so sprites and camera keep
		// moving while a dialog, menu or script is active.
		switch (phase) {
			case 0:
			case 1:
			case 21:
			case 16:
				// The order is cell sprites, one script step, sprite updates, then the camera, so
				// the camera follows positions that were already updated this frame.
				super.updateCellSprites();
				refreshPending();
				updateSprites();
				updateCamera();
				break;
			case 17:
				updateSprites();
				menu = MenuPanel.create(this);
				int count = 0;
				// One slot is kept for the title. The array is then trimmed to the title, one name
				// per non-zero destination, and "返回". For example, destinations {3,0,12} give count 2 and
				// t = [title, name 3, name 12, 返回].
				int[] flags = GameSave.getInstance().destinations;
				String[] a = new String[flags.length + 1];
				a[0] = "选择要去的地点";
				for (int i = 0; i < flags.length; i++)
					if (flags[i] != 0) {
						count++;
						a[count] = GameData.placeNames[flags[i]];
					}
				String[] t = new String[count + 2];
				System.arraycopy(a, 0, t, 0, count + 1);
				t[t.length - 1] = "返回";

				menu.showText(t, 1);

				// Moving to phase 16 builds the menu only once. Phase 16 keeps the map updating
				// until onEvent() or onFinish() leaves it.
				phase = 16;
				break;
			case 18:
				// This class only sets fadeCounter to 0 or increments it, so the first update in
				// phase 18 returns to phase 0.
				if (++fadeCounter >= 0) {
					fadeCounter = 0;
					phase = 0;
				}
				break;
		}
		if (!isReady())
			return;
		switch (phase) {
			case 0:
			case 1:
				// Both keys open a ScreenManager screen and switch to phase 4, where paint() draws
				// that screen over the map. clearFlags() stops the same press from firing again.
				// If both keys are set in one frame, both branches run and screen 5 is shown last.
				if (GameManager.isRightSoftKey()) {
					phase = 4;
					questDialog = screenManager.getQuestDialog();
					ScreenManager.showScreen(4);
					questDialog.beginDialog();
					GameManager.clearFlags();
				}
				if (GameManager.isLeftSoftKey()) {
					phase = 4;
					ScreenManager.showScreen(5);
					GameManager.clearFlags();
				}
				break;
			case 20:
				// While the quest dialog is in state 2, the back key restarts it. Any other state
				// returns the scene to phase 0.
				if (GameManager.isBackKey()) {
					if (questDialog.getState() != 2) {
						phase = 0;
						GameManager.clearFlags();
					} else {
						questDialog.beginDialog();
						GameManager.clearFlags();
					}
				}
				break;
		}
	}

	/**
	 * True only when the hero has no path, no dialog or menu is open, and no script sequence is
	 * running.
	 */
	public final boolean isReady() {
		if (getHero().hasNoPath() && isIdle() && !SequenceManager.getInstance().isRunning()) {
			return true;
		}
		return false;
	}

	/**
	 * While a script runs, it advances one step per call and scriptIdle stays 0. The flag becomes
	 * 1 on the first call after the script stops. scriptIdle is static, so all scenes share it.
	 */
	private final void refreshPending() {
		SequenceManager scriptEngine = SequenceManager.getInstance();
		if (!scriptEngine.isRunning()) {
			if (scriptIdle != 1) {
				scriptIdle = 1;
				return;
			}
		} else {
			scriptIdle = 0;
			scriptEngine.advance();
			return;
		}
	}

	/**
	 * Phases 3 and 4 draw the map under the ScreenManager UI. Phase 18 draws only a black band.
	 * Phase 20 both paints and updates the quest dialog, so its logic advances once per painted
	 * frame. Any phase not listed paints nothing.
	 */
	public final void paint(Graphics g) {
		switch (phase) {
			case 3:
			case 4:
				drawBackground(g);
				drawSprites(g);
				drawPlaceName(g);
				screenManager.paint(g);
				break;
			case 18:
				{
					g.setClip(0, 0, 208, 208);
					g.setColor(0);
					// The band spans y from -fadeCounter to +fadeCounter, and the clip keeps only
					// its lower half. For fadeCounter 4, rows 0 to 3 are filled.
					g.fillRect(0, 0 - fadeCounter, 208, fadeCounter << 1);
				}
				break;
			case 7:
				paintScene(g);
				break;
			case 20:
				paintScene(g);
				questDialog.paint(g);
				questDialog.update();
				break;
			case 0:
				paintScene(g);
				break;
			case 15:
			case 16:
			case 17:
				paintScene(g);
				break;
			case 1:
				paintScene(g);
				break;
			default:
				return;
		}
	}

	private final void paintScene(Graphics g) {
		updateShake();
		drawBackground(g);
		drawSprites(g);
		if (flashing) {
			if (flashToggle) {
				GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
				flashToggle = false;
			} else {
				GfxUtil.fillBand(g, 0, 0, 208, 208, 0xffffff);
				flashToggle = true;
			}
		}
		UiDraw.sprites.drawAt(g, 208, 208, 79, 40);
		UiDraw.sprites.drawAt(g, 0, 208, 78, 36);
		drawPlaceName(g);

		final int SHAKE_HALF = 8;
		final int SHAKE_STEP = 17;
		// In mode 1, shakeOffset2 grows by 1 per paint up to 8. Bands are centred every 17 pixels
		// from y=8. At full size each band is 16 pixels tall (for example 0–15, then 17–32), which
		// leaves 1-pixel gaps. Mode 2 fills the screen black. Any other mode draws nothing here.
		switch (effectMode) {
			case 1:
				shakeOffset2++;
				if (shakeOffset2 > SHAKE_HALF) {
					shakeOffset2 = SHAKE_HALF;
				}
				g.setClip(0, 0, 208, 208);
				g.setColor(0);
				for (int fx = SHAKE_HALF; fx <= 208 + SHAKE_HALF; fx += SHAKE_STEP) {
					g.fillRect(0, fx - shakeOffset2, 208, shakeOffset2 << 1);
				}
				break;
			case 2:
				GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
				break;
		}
		// The dialog and menu are drawn last so they sit above the flash and the screen effects.
		if (dialog != null)
			dialog.render(g);
		if (menu != null)
			menu.render(g);
	}

	/**
	 * Rebuilds the scene's runtime state. It makes a new WorldCanvas, deactivates every grid
	 * sprite, enables each entry and re-allocates the global events. A global event with a
	 * GameConfig entry for this map is removed, unless its kind is 115, in which case it is kept
	 * and given flags 1.
	 */
	public final void loadScene() {
		resetIdCounter();
		map = null;
		map = new WorldCanvas(GameManager.getGraphics(), this);
		int i = 0;
		for (; i < spriteGrid.length; i++) {
			int j = 0;
			// A grid row may be null and is then skipped.
			while (spriteGrid[i] != null && j < spriteGrid[i].length) {
				spriteGrid[i][j].active = false;
				j++;
			}
		}
		invalidateActiveList();
		i = entries.length;
		// The try wraps the whole loop, so one failing entry leaves all later entries disabled,
		// but loading continues.
		try {
			for (int i1 = 0; i1 < i; i1++)
				entries[i1].enable();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		for (int idx = 0; idx < globalEventCount; idx++) {
			allocateSprite(-1, globalEventIds[idx]);
			Sprite e = getSprite(globalEventIds[idx]);
			if (GameConfig.hasEntry(focusId, globalEventIds[idx]))
				if (e.getKind() != 115)
					removeSprite(globalEventIds[idx]);
				else
					e.setFlags(1);
		}
		phase = 0;
	}

	public final void centerOnPlayer() {
		GameSave save = GameSave.getInstance();
		if (save.hasPosition()) {
			hero.setTile(save.getTileX(), save.getTileY());
		}
		centerOn(hero, getMapWidth(), getMapHeight());
		// The camera uses 10 fractional bits. The cell index is row-major. For example, with
		// 104-pixel cells on a 416-pixel-wide map, pixel (300, 150) gives column 2, row 1 and cell
		// 4*1+2 = 6.
		int col = cameraX >> 10;
		int row = cameraY >> 10;
		mapData.setOffset(col, row);
		int cellCol = col / cellWidth;
		int cellRow = row / cellHeight;
		int cellCols = mapData.getPixelWidth() / cellWidth;
		int newCell = cellCols * cellRow + cellCol;
		int idx = 0;
		// A cell with no sprite list (null) allocates nothing.
		while (cellSpriteIds[newCell] != null && idx < cellSpriteIds[newCell].length) {
			allocateSprite(-1, cellSpriteIds[newCell][idx]);
			idx++;
		}
		currentCell = newCell;
		collectActiveSprites();
		super.updateCellSprites();
		refreshPending();
		updateCamera();
	}

	/**
	 * Only entries whose first extra value is 1 are handled. Such an entry is marked dirty, and
	 * its selected frames, if present, start as a script.
	 */
	public final void onEntryReady(AnimFrame entry) {
		switch (entry.getExtra()[0]) {
			case 1:
				entry.markDirty();
				ByteReader[] script = entry.getSelectedFrames();
				if (script != null) {
					SequenceManager.getInstance().start(script, map);
				}
				break;
		}
	}

	/**
	 * 设置槽位并按给定标志应用输入
	 */
	public final void startScriptedBattle(int[] enemyIds, int startIndex, boolean replayable, boolean locked, boolean reverse) {
		GameConfig.getInstance().setSlots(enemyIds);
		// Battles from here are never in auto mode. startBattle() below is the auto-mode,
		// non-replayable, unlocked variant.
		enterBattle(replayable, false, locked);
	}

	/**
	 * 设置槽位并应用输入
	 */
	public final void startBattle(int[] enemyIds, int startIndex) {
		GameConfig.getInstance().setSlots(enemyIds);
		enterBattle(false, true, false);
	}

	private final void enterBattle(boolean replayable, boolean autoMode, boolean locked) {
		gameManager.startBattle(replayable, autoMode, locked);
	}

	/**
	 * Each call performs one step and returns false until step 6. Step 5 is skipped. Step 6
	 * returns true once the view's frame counter reaches 60. An exception is printed and returns
	 * false without advancing loadedCount, so the same step is retried on the next call.
	 */
	public static boolean advanceLoad(GameManager ui, int mapNo) {
		try {
			switch (loadedCount) {
				case 0:
					current = createScene(ui, mapNo);
					current.focusId = mapNo;
					loadedCount = 1;
					return false;

				case 1:
					current.readHeader();
					loadedCount = 2;
					return false;

				case 2:
					current.readCells();
					loadedCount = 3;
					return false;

				case 3:
					current.readEntries();
					loadedCount = 4;
					return false;

				case 4:
					current.createSprites();
					loadedCount = 6;
					return false;

				case 6:
					if (ui.getView().getFrame() < 60) {
						return false;
					} else {
						return true;
					}

				default:
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static GameScene2 createScene(GameManager ui, int mapNo)
			throws IOException {
		GameScene2 sc = new GameScene2();
		sc.mapData = new TileMap(208, 208);
		sc.gameManager = ui;
		// The tens part picks the file and the units digit picks the resource inside it. For
		// example, mapNo 23 opens /res/scene2.bin, entry 3. A failed open is only printed, and the
		// scene is still returned.
		int j= mapNo/10,k=mapNo%10;
		try {
			Stage.stream = ResourceReader.openResource("/res/scene"+j+".bin",k);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (GameWorld.canvas == null)
			GameWorld.loadBackground(1);
		return sc;
	}

	public static boolean findEntry(int tid) {
		for (int i = 0; i < globalEventCount; i++) {
			if (tid == globalEventIds[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the full-screen background image is shown, no sprites are drawn.
	 */
	private void drawSprites(Graphics graphics) {
		if (backgroundShown) {
			return;
		}
		Sprite[] actors = activeSprites;
		int count = activeCount;
		// 选择排序：先按类别，类别相同时按 Y 坐标
		for (int i = 0; i < count - 1; i++) {
			int first = i;
			for (int j = i + 1; j < count; j++) {
				Sprite candidate = actors[j];
				Sprite best = actors[first];
				// A selection sort orders sprites by category, then by posY, so lower sprites
				// paint later and appear in front. For example, with equal categories, posY 50 is
				// drawn before posY 80. A null entry never compares as earlier.
				boolean before = candidate != null && best != null
						? candidate.getCategory() < best.getCategory()
								? true
								: candidate.getCategory() <= best.getCategory() && candidate.posY < best.posY
						: false;
				if (before)
					first = j;
			}

			if (i != first) {
				Sprite s = actors[i];
				actors[i] = actors[first];
				actors[first] = s;
			}
		}

		int mapX = cameraX >> 10;
		int mapY = cameraY >> 10;
		for (int i = 0; i < count; i++) {
			// The clip is reset before each sprite so one sprite's clipping cannot cut off the
			// next.
			graphics.setClip(0, 0, 208, 208);
			actors[i].paint(graphics, mapX, mapY, shakeOffset);
			actors[i].paintBounds(graphics);

		}
	}

	private void drawBackground(Graphics graphics) {
		if (backgroundShown) {
			if (background == null) {
				try {
					// The image is loaded on first use and then reused. If the load fails,
					// background stays null.
					background = ResourceReader.loadImage("/res/image.bin",3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			GfxUtil.fillBand(graphics, 0, 0, 208, 208, 0);
			graphics.setClip(bgX, bgY, bgZ, bgW);
			// Subtraction binds before the shift, so y = (208 - height) / 2, which centres the
			// image vertically. For example, a height of 100 gives y=54. Anchor 20 is TOP|LEFT in
			// the MIDP Graphics class.
			graphics.drawImage(background, 0, 208 - background.getHeight() >> 1, 20);
			return;
		} else {
			mapData.renderView(graphics, shakeOffset);
			return;
		}
	}

	/**
	 * 显示倒计时对话框
	 * @param text 消息文本
	 */
	public final void showCountdown(String text) {
		dialog = MessageWindow.getInstance(this);
		dialog.showCountdown(text, 20);
	}

	/**
	 * 显示对话
	 * @param charId 发言角色ID（-1=旁白；十位为 1 时使用固定名称）
	 * @param text 对话文本（格式："显示名：内容"）
	 * @param delay 传给消息窗口的数值
	 * @param timeout 未使用
	 */
	public final void showDialog(int charId, String text, int delay, int timeout) {
		// A charId of -1 shows the text as a waiting message with no speaker name.
		if(charId==-1){
			dialog = MessageWindow.getInstance(this);
			dialog.showWaiting(text);
			return;
		}
		// The tens digit decides whether the fixed name replaces the parsed one, and the units
		// digit goes to showMessage(). For example, charId 13 uses the fixed name with value 3.
		// Text without a full-width colon makes substring(0, -1) throw, so the error is printed
		// and no dialog is shown.
		int k= charId/10,l=charId%10;
		int idx = text.indexOf("：");
		try {
			String name = text.substring(0, idx);
			if(k==1)
				name="任昊天";
			text = text.substring(idx + 1);
			GameConfig.getInstance();
			dialog = MessageWindow.getInstance(this);
			dialog.showMessage(0, name, text, l, delay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isIdle() {
		return dialog == null && menu == null;
	}

	public final int getDefaultIndex() {
		return 0;
	}

	/**
	 * True when every active party slot's sprite has no path left. It is also true when no slot is
	 * active.
	 */
	public final boolean allUnitsReady() {
		GameSave save = GameSave.getInstance();
		boolean[] flags = save.getActiveFlags();
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				if (!getSprite(save.getHeroId(i)).hasNoPath()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Saving needs scriptIdle to be 1. When exit is allowed, cheatValues[0] must also be 0.
	 */
	public final boolean canSave() {
		if (GameScreen.isExitAllowed()) {
			return GameScreen.cheatValues[0] == 0 ? scriptIdle >= 1 : false;
		} else {
			return scriptIdle >= 1;
		}
	}

	public final void onHide() {
	}

	public final void run() {
		// Clearing dialog lets isIdle() and isReady() become true again.
		dialog = null;
	}

	/**
	 * Cancelling the destination menu (phase 16) returns to phase 0. Other phases are kept.
	 */
	public final void onFinish() {
		gameManager.paused = false;
		switch (phase) {
			case 16:
				phase = 0;
				break;
		}
		menu = null;
	}

	/**
	 * i is counted only among non-zero destinations, starting at 0. For example, with destinations
	 * {3,0,12}, i = 1 selects 12. An i past the last match leaves id at 0, so nobody moves.
	 */
	public final void onEvent(int i) {
		menu = null;
		switch (phase) {

			case 16:
				int id = 0;
				int a = -1;
				int[] flags = GameSave.getInstance().destinations;
				// The last menu row, "返回", has index count. That index is never reached by a, so
				// id stays 0 and nobody moves.
				for (int i1 = 0; i1 < flags.length; i1++) {
					if (flags[i1] != 0)
						a++;
					if (i == a) {
						id = flags[i1];
						break;
					}
				}

				// Only destinations 3, 12, 30 and 44 have spawn tiles. The phase = 0 that follows
				// overwrites the phase 1 set by startMove().
				switch (id) {
					case 3:
						startMove(3, 16, 16);
						break;
					case 12:
						startMove(12, 28, 13);
						break;
					case 30:
						startMove(30, 3, 25);
						break;
					case 44:
						startMove(44, 27, 21);
						break;
				}
				phase = 0;
				break;

		}
	}

	/**
	 * Fills the first zero slot. If every slot is already filled, the id is dropped. The same id
	 * can be stored more than once.
	 */
	public final void addDestination(int i) {
		int[] flags = GameSave.getInstance().destinations;
		int length = flags.length;
		for (int i1 = 0; i1 < length; i1++) {
			if (flags[i1] == 0) {
				flags[i1] = i;
				return;
			}
		}
	}

	public final void openDestinationMenu() {
		// The next update() builds and shows the destination menu.
		phase = 17;
	}

	public final void openTrade(int mIdx) {
		// Phase 3 makes paint() draw the map under the ScreenManager's trade screen.
		phase = 3;
		screenManager.init(new ShopItemList(), new ItemList(),
				mIdx);
	}

	private final void drawPlaceName(Graphics g) {
		// Skipped in phase 13 and while the background image is shown. The x value 104 is half the
		// 208-pixel width.
		if (phase != 13 && !backgroundShown) {
			GfxUtil.drawText(g, GameData.placeNames[getFocusId()], 104, 3, 17, 255, 0xffffff);
			return;
		}
	}

	public final void openShop(int i) {
		phase = 4;
		ScreenManager.showScreen(3);
		screenManager.getItemMenu().switchToItems();
		screenManager.getItemMenu().cursor.selectSet(2);
	}

	public final void resetState() {
		phase = 0;
	}

	/**
	 * Effect 2 turns flashing on with id 1 and off with id 2. Effects 3 and 4 behave the same way:
	 * id 1 selects the full black fill (mode 2), and any other id sets mode 3, which paintScene()
	 * does not draw. Every other effect value does nothing.
	 */
	public final void setScreenEffect(int effect, int effectId) {
		switch (effect) {
			case 1:
				return;
			case 2:
				if (effectId == 1) {
					flashing = true;
					return;
				}
				if (effectId == 2) {
					flashing = false;
					return;
				}
				break;
			case 3:
				if (effectId == 1) {
					effectMode = 2;
					return;
				}
				effectMode = 3;
				break;
			case 4:
				if (effectId == 1) {
					effectMode = 2;
					return;
				}
				effectMode = 3;
				break;
		}
	}

	/**
	 * 恢复全体队员的 HP 和 MP
	 */
	public final void refreshUnits() {
		GameSave main = GameSave.getInstance();
		for (int i = 0; i < main.getHeroCount(); i++) {
			main.getHero(i).fillHp();
			main.getHero(i).fillMp();
		}
	}

	public final boolean isPlayerActive() {
		return getHero().active;
	}

	public final void walkSprite(int spriteId, int speed, int range) {
		Sprite sprite = getSprite(spriteId);
		// The walk starts from the sprite's current pixel x. Sprites that are neither Hero nor
		// Mover are left unchanged.
		if (sprite instanceof Hero) {
			((Hero) sprite).setWalkRange(sprite.posX >> 10, range, speed);
		} else if (sprite instanceof Mover) {
			((Mover) sprite).setWalkRange(sprite.posX >> 10, range, speed);
		}
	}

	/**
	 * Holds the scene that advanceLoad() builds and getCurrent() returns.
	 */
	private static GameScene2 current = null;
	private int fadeCounter;
	/**
	 * 0 draws no effect, 1 draws the growing bands, and 2 draws a full black fill (see
	 * paintScene()).
	 */
	private int effectMode;
	private int shakeOffset2;

	public static GameScene2 getCurrent() {
		return current;
	}

}
