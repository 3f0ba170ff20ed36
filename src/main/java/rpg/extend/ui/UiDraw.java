package rpg.extend.ui;

import javax.microedition.lcdui.Graphics;

import game.sprite.SpriteSet;
import rpg.extend.game.GameCharacter;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.game.sprite.Sprite;
import rpg.gfx.util.GfxUtil;

/**
 * Static drawing helpers. The scroll offset, ring positions and slot offsets live in static fields
 * shared by every caller.
 */
public final class UiDraw {
	/**
	 * Every frame number drawn through sprites refers to this one cached set.
	 */
	public static final SpriteSet sprites = SpriteSet.getCached(114);
	public static final int[] iconIds = { 30, 32, 33, 31, 34, 35 };
	private static int[] pageIcons = { 43, 44, 45 };
	private static int[] slotOffsets = new int[6];
	private static int[] shadowFrames = { 0, 1, 3, 2, 5 };
	public static int[] resIds = { 87, 89, 88, 42 };
	/**
	 * One offset is shared by every scrolling text; call resetScroll when the shown string
	 * changes.
	 */
	private static int scrollOffset = 0;
	/**
	 * Null until initRing runs.
	 */
	private static int[][] ringPositions;
	private static int[] ringIcons = { 82, 84, 86, 83, 85 };
	private static int[] centerIcons = { 40, 41, 37, 39, 38 };
	/**
	 * Six line colours per bar, one row per bar in drawBarGroup. Row 1 also fills title 23 bars.
	 */
	private static int[][] barColors = {
		{ 16711684, 16362934, 15690496, 15690496, 16711684, 13172739 },
		{ 35839, 60927, 48383, 48383, 27903, 16053 },
		{ 11823360, 16776704, 16776704, 14135040, 11823360, 10370816 }
	};
	private static int barGap = 1;
	private static int barHeight = 10;
	private static int[] gradientTop;
	private static int[] gradientBottom;
	private static boolean blinkState;

	public static void drawTabSelector(
			Graphics gc, int x, int y, int index, boolean focused) {
		// Neighbours wrap around: index 0 shows 5 on the left and index 5 shows 0 on the right.
		// index must be 0..5.
		int prev = index > 0 ? index - 1 : iconIds.length - 1;
		int next = index < iconIds.length - 1 ? index + 1 : 0;
		int middleColor = focused ? 0x2c3e7e : 0xa89c95;

		// background panels
		UiHelper.fillPanel(gc, x + 0xb, y + 5, 0x31, 28, 0xa89c95);
		// Panels are 49 wide with 4-pixel gaps, so the middle one starts 53 pixels after the first
		// and the last 106 after it.
		UiHelper.fillPanel(gc, x + 0xb + 0x31 + 4, y + 5, 0x31, 28, middleColor);
		UiHelper.fillPanel(gc, x + 0xb + 0x62 + 8, y + 5, 0x31, 28, 0xa89c95);

		// arrows
		sprites.draw(gc, x + 2, y + 9 + 9, 27, 0);
		sprites.draw(gc, x + 174, y + 9 + 9, -2147483621, 0);

		// icons
		sprites.draw(gc, x + 0xb + 10, y + 5 + 1, iconIds[prev], 0);
		sprites.draw(gc, x + 0xb + 10 + 0x31 + 1, y + 5 + 6, iconIds[index], 0);
		if (focused)
			drawTitle(gc, x + 0xb + 10 + 0x62 + 1, y + 5 + 28, 0x28);
		sprites.draw(gc, x + 0xb + 10 + 0x62 + 8 + 2, y + 5 + 1, iconIds[next], 0);
	}

	/**
	 * <p>
	 * Draw page tabs.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param index
	 *            Index.
	 * @param highlight
	 *            Highlight the selected tab.
	 * @param showTitle
	 *            Draw selection title.
	 */
	public static final void drawPageTabs(Graphics gc, int x, int y, int index,
			boolean highlight, boolean showTitle) {
		drawTabRow(gc, pageIcons, x, y, 33, index, highlight, showTitle);
	}

	/**
	 * <p>
	 * Draw icon tabs.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param iconIds
	 *            Icon ids.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param index
	 *            Index.
	 * @param highlight
	 *            Highlight the selected tab.
	 * @param showTitle
	 *            Draw selection title.
	 */
	public static final void drawIconTabs(Graphics gc, int[] iconIds, int x, int y,
			int index, boolean highlight, boolean showTitle) {
		drawTabRow(gc, iconIds, x, y, 42, index, highlight, showTitle);
	}

	private static void drawTabRow(Graphics gc, int[] iconIds, int x, int y,
			int width, int index, boolean highlight, boolean showTitle) {
		for (int i = 0; i < iconIds.length; i++) {
			if (i != index || !highlight)
				UiHelper.fillPanel(gc, x + 0xb + width * i + i * 2, y + 9,
						width, 0x10, 0xa89c95);
			else
				UiHelper.fillPanel(gc, x + 0xb + width * i + i * 2, y + 9,
						width, 0x10, 0x2c3e7e);
		}

		// Only the first three icons are drawn; longer arrays get panels without icons.
		sprites.draw(gc, x + 14, y + 9 + 2, iconIds[0], 0);
		if (iconIds.length > 1)
			sprites.draw(gc, x + 14 + width + 2, y + 9 + 2, iconIds[1], 0);
		if (iconIds.length > 2)
			sprites.draw(gc, x + 14 + (width << 1) + 2 + 4, y + 9 + 2, iconIds[2], 0);
		for (int i = 0; i < iconIds.length; i++) {
			if (i != index || !highlight || !showTitle)
				continue;
			// The title marker sits at the right end of the selected panel, just below it.
			drawTitle(gc, x + 0xb + width * i + i * 2 + width, y + 9 + 16, 40);
		}
	}

	/**
	 * <p>
	 * Draw scroll bar.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param height
	 *            Bar height.
	 * @param index
	 *            Bar position.
	 * @param length
	 *            Bar length.
	 */
	public static void drawScrollBar(Graphics gc, int x, int y, int height,
			int index, int length) {
		if (length <= 0)
			return;
		// With more than one entry the index is moved down by one and the divisor shrinks to
		// match, so index == length puts the thumb at the bottom: length 5, index 5 gives 4 *
		// track / 4. A single entry keeps divisor 1, and length 0 returned above, so there is
		// never a division by zero.
		if (length > 1) {
			index--;
			length--;
		}

		gc.setColor(0x2c3e7e);
		// border
		gc.fillRoundRect(x, y, 11, height, 12, 12);
		// The square fill over the left half hides the rounded corners on that side.
		gc.fillRect(x, y, 5, height);
		gc.setColor(0xffebc8);
		// The track leaves 9 pixels at the top and 10 at the bottom for the arrow frames.
		gc.drawRect(x + 2, y + 9, 6, height - 19);
		gc.setColor(0xa89c95);
		gc.fillRect(x + 3, y + 10, 5, height - 20);

		sprites.draw(gc, x + 2, y + 2, 26, 0);
		sprites.draw(gc, x + 2, y + height - 2, 0x4000001a, 0);
		// The track is height - 19 pixels long, minus the thumb frame's height so the thumb stays
		// inside it. The multiplication comes before the division to keep precision.
		sprites.draw(gc, x + 2, y + 9 + index
				* (height - 19 - sprites.getFrameHeight(10))
				/ length, 10, 0);
	}

	/**
	 * <p>
	 * Draw value bar.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Bar width.
	 * @param height
	 *            Bar height.
	 * @param value
	 *            Value.
	 * @param max
	 *            Maximum value.
	 * @param label
	 *            Label type.
	 */
	public static void drawLabeledBar(Graphics gc, int x, int y, int width,
			int height, int value, int max, int label) {
		// width and height are not passed on; the box is always 84 by 15, with separator frame 69.
		drawBarWithLabels(gc, x, y, 84, 15, value, max, label, 69, 0xafa7a4, 0);
	}

	/**
	 * <p>
	 * Draw signed bar.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Bar width.
	 * @param height
	 *            Bar height.
	 * @param value
	 *            Value.
	 * @param max
	 *            Maximum value.
	 * @param label
	 *            Label type.
	 */
	public static void drawSignedBar(Graphics gc, int x, int y, int width,
			int height, int value, int max, int label) {
		// The sign of max chooses separator frame 74 or 75. Zero shows the value alone.
		if (max > 0)
			drawBarWithLabels(gc, x, y, 84, 15, value, max, label, 74, 0xafa7a4,
					0);
		else if (max == 0)
			drawBarValue(gc, x, y, 84, 15, value, label, 0xafa7a4, 0);
		else
			drawBarWithLabels(gc, x, y, 84, 15, value, max, label, 75, 0xafa7a4,
					0);
	}

	/**
	 * <p>
	 * Draw statistic bar.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Bar width.
	 * @param height
	 *            Bar height.
	 * @param value
	 *            Value.
	 * @param label
	 *            Label type.
	 */
	public static void drawStatBar(Graphics gc, int x, int y, int width,
			int height, int value, int label) {
		drawBarValue(gc, x, y, width, 15, value, label, 0xafa7a4, 0);
	}

	/**
	 * <p>
	 * Draw slot bars.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Unused.
	 * @param height
	 *            Unused.
	 * @param active
	 *            Active slot index.
	 * @param extra
	 *            Unused.
	 */
	public static void drawSlotBars(Graphics gc, int x, int y, int width,
			int height, int active, int extra) {
		// The active slot is pushed 5 pixels inward for this call only and reset at the end, so
		// slotOffsets is all zero between calls. Slots 3 and 4 sit on the right and move left.
		// active must be -1 or a valid index into the six entries.
		if (active != -1)
			slotOffsets[active] = 5;

		sprites.draw(gc, x + slotOffsets[0], y, 8, 0);
		sprites.draw(gc, x + slotOffsets[1], y + 16 + 1, 8, 0);
		sprites.draw(gc, x + slotOffsets[2], y + 33 + 1, 8, 0);
		sprites.draw(gc, x - slotOffsets[3] + 50, y, 8, 0);
		sprites.draw(gc, x - slotOffsets[4] + 50, y + 16 + 1, 8, 0);

		sprites.draw(gc, x + slotOffsets[0] + 1, y + 1, shadowFrames[0], 0);
		sprites.draw(gc, x + slotOffsets[1] + 1, y + 16 + 1, shadowFrames[1], 0);
		sprites.draw(gc, x + slotOffsets[2] + 1, y + 33 + 1, shadowFrames[2], 0);
		sprites.draw(gc, x - slotOffsets[3] + 51, y + 1, shadowFrames[3], 0);
		sprites.draw(gc, x - slotOffsets[4] + 51, y + 16 + 1, shadowFrames[4], 0);

		if (active != -1)
			slotOffsets[active] = 0;
	}

	/**
	 * <p>
	 * Draw frame.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Frame width.
	 * @param height
	 *            Frame height.
	 */
	public static void drawFrame(Graphics gc, int x, int y, int width,
			int height) {
		gc.setColor(0xffebc8);
		gc.fillRoundRect(x, y, width, height, 12, 12);
		gc.setColor(0x2c3e7e);
		gc.drawRoundRect(x, y, width, height, 12, 12);
	}

	/**
	 * <p>
	 * Draw frame outline.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Frame width.
	 * @param height
	 *            Frame height.
	 */
	public static void drawOutline(Graphics gc, int x, int y, int width,
			int height) {
		gc.setColor(0x2c3e7e);
		gc.drawRoundRect(x, y, width, height, 12, 12);
	}

	/**
	 * <p>
	 * Draw card header.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Card width.
	 * @param height
	 *            Card height.
	 * @param current
	 *            Current value.
	 * @param max
	 *            Maximum value.
	 */
	public static void drawCardHeader(Graphics gc, int x, int y, int width,
			int height, int current, int max) {
		gc.setColor(0xa89c95);
		gc.fillRoundRect(x, y, width, 8, 12, 12);
		gc.fillRect(x, y + 4, width, 4);
		gc.setColor(0x2c3e7e);
		gc.drawRoundRect(x, y, width, height, 12, 12);
		drawSmallNumber(gc, x + width - 20, y + 2, current, max);
		// The clip is reset to the full 208 by 208 area for whatever is drawn next.
		gc.setClip(0, 0, 208, 208);
	}

	/**
	 * <p>
	 * Draw highlight panel.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Panel width.
	 * @param height
	 *            Panel height.
	 */
	public static void drawHighlightPanel(Graphics gc, int x, int y, int width,
			int height) {
		gc.setColor(0xffebc8);
		gc.fillRoundRect(x, y, width, height, 12, 12);
		gc.setColor(0x2c3e7e);
		gc.drawRoundRect(x, y, width, height, 12, 12);
	}

	public static void drawPanel(Graphics gc, int x, int y, int width, int height) {
		drawHighlightPanel(gc, x, y, width, height);
	}

	/**
	 * <p>
	 * Draw inset panel.
	 * </p>
	 * 
	 * @param graphics
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Panel width.
	 * @param height
	 *            Panel height.
	 * @param type
	 *            Not used.
	 */
	public static void drawInsetBox(Graphics graphics, int x, int y, int width,
			int height, int type) {
		// The framed panel is inset 2 pixels on each side.
		x += 2;
		width -= 4;
		drawFramedPanel(graphics, x, y, width, height);
		graphics.setColor(0x2c3e7e);
	}

	/**
	 * <p>
	 * Draw shadowed panel.
	 * </p>
	 * 
	 * @param graphics
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Panel width.
	 * @param height
	 *            Panel height.
	 */
	public static void drawShadowedPanel(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setColor(0xb0a7a0);
		graphics.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 12, 12);
		graphics.setColor(0xffebc8);
		graphics.fillRoundRect(x, y, width, height, 12, 12);
	}

	/**
	 * <p>
	 * Draw framed panel.
	 * </p>
	 * 
	 * @param graphics
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Panel width.
	 * @param height
	 *            Panel height.
	 */
	public static void drawFramedPanel(Graphics graphics, int x, int y, int width,
			int height) {
		// Resets the clip to the full area first. The shadow is 2 pixels wider on every side, and
		// the inner frame leaves 4 pixels at the left, top and right and 7 at the bottom.
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0xb0a7a0);
		// shadow
		graphics.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 12, 12);
		graphics.setColor(0xffebc8);
		// content
		graphics.fillRoundRect(x, y, width, height, 12, 12);
		graphics.setColor(0xb0a7a0);
		// inner frame
		graphics.drawRoundRect(x + 4, y + 4, width - 8, height - 11, 12, 12);
	}

	/**
	 * <p>
	 * Draw title panel.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Title width.
	 * @param height
	 *            Title height.
	 * @param flag
	 *            Draw selection titles.
	 */
	public static void drawNamedTitle(Graphics gc, int x, int y, int width,
			int height, boolean flag) {
		gc.setColor(0xafa7a4);
		gc.fillRoundRect(x, y + height - 10, width, 10, 16, 16);
		// Filling the upper half squares the top corners, so only the bottom of the strip is
		// rounded.
		gc.fillRect(x, y + height - 10, width, 5);
		gc.setColor(0x2c3e7e);
		gc.drawRoundRect(x, y, width, height, 16, 16);
		sprites.draw(gc, x + width / 2 + 3, y + height - 9, 25, 0);
		drawCounter(gc, x + width / 2 - 5, y + height - 8,
				GameSave.getInstance().getGold());
		if (flag) {
			sprites.draw(gc, x + width - 30, y + height - 10, 72, 0);
			sprites.draw(gc, x + 16, y + height - 10, 71, 0);
		}
	}

	/**
	 * <p>
	 * Draw character portrait info panel.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Panel width.
	 * @param height
	 *            Panel height.
	 * @param person
	 *            Paint target.
	 * @param data
	 *            Paint object.
	 * @param flag
	 *            Highlighted.
	 */
	public static void drawStatsPanel(Graphics gc, int x, int y, int width,
			int height, Sprite person, GameCharacter data, boolean flag) {
		// The portrait square is height pixels wide; the bars use what is left minus 12.
		int barWidth = width - height - 12;
		int lineColor = 0;
		int fillColor = 0;
		if (flag) {
			lineColor = 0x4e5d93;
			fillColor = 0xc1e2c3;
		} else {
			lineColor = 0xa89c95;
			fillColor = 0xffebc8;
		}

		UiHelper.fillPanel(gc, x + height + 5, y, width / 2 - 11, height / 3, lineColor);

		gc.setColor(fillColor);
		gc.fillRoundRect(x, y, height, height, 12, 12);
		gc.setColor(lineColor);
		gc.drawRoundRect(x, y, height, height, 12, 12);
		gc.setColor(fillColor);
		gc.fillRoundRect(x + height - 10, y + height / 3, width - height + 10,
				(height << 1) / 3 + 1, 12, 12);
		gc.setColor(lineColor);
		gc.drawRoundRect(x + height - 10, y + height / 3, width - height + 10,
				(height << 1) / 3 + 1, 12, 12);
		gc.setColor(fillColor);
		// This plain fill covers the border where the square and the info box overlap, so they
		// read as one shape.
		gc.fillRect(x + height - 11, y + height / 3, 11, (height << 1) / 3 + 1);

		gc.setColor(0x4e5d93);
		gc.fillRoundRect(x + height + 1, y + height / 3 + 3, width - height - 5,
				7, 2, 2);
		gc.fillRoundRect(x + height + 1, y + height / 3 + 0xb, width - height
				- 5, 7, 2, 2);
		gc.fillRoundRect(x + height + 1, y + height / 3 + 0x13, width - height
				- 5, 7, 2, 2);
		gc.setColor(0x988d87);
		gc.fillRect(x + height + 4, y + height / 3 + 4, barWidth, 5);
		gc.fillRect(x + height + 4, y + height / 3 + 0xc, barWidth, 5);
		gc.fillRect(x + height + 4, y + height / 3 + 0x14, barWidth, 5);
		gc.setColor(0xfe6461);
		// Each fill is current * barWidth / maximum: hp 30 of 120 with barWidth 60 gives 15.
		// stats[0] and stats[1] must be positive, and rage is always out of 100.
		gc.fillRect(x + height + 4, y + height / 3 + 4, data.getHp() * barWidth
				/ data.stats[0], 5);
		gc.setColor(0x4067be);
		gc.fillRect(x + height + 4, y + height / 3 + 0xc, data.getMp() * barWidth
				/ data.stats[1], 5);
		gc.setColor(0xf4ba70);
		gc.fillRect(x + height + 4, y + height / 3 + 0x14, data.getRage() * barWidth
				/ 100, 5);

		if (person != null) {
			// Shift binds weaker than addition, so this is (x + 16) << 10 and (y + height - 1) <<
			// 10: sprite positions are in 1/1024-pixel units.
			person.setPosition(x + 16 << 10, y + height - 1 << 10);
			person.paint(gc, 0, 0, 0);
			// Each call advances the animation one step after painting, so drawing the panel twice
			// in a frame animates twice as fast.
			person.update();
		}

		// getTypeId must index resIds, which has 0..3.
		sprites.draw(gc, x + height + 9, y + 1, resIds[data.getTypeId()], 0);
		if (flag) {
			drawSmallNumber(gc, x + barWidth + height, y + height / 3 + 4, data.getHp(),
					data.stats[0]);
			drawSmallNumber(gc, x + barWidth + height, y + height / 3 + 0xc, data.getMp(),
					data.stats[1]);
			drawSmallNumber(gc, x + barWidth + height, y + height / 3 + 0x14,
					data.getRage(), 100);
			sprites.draw(gc, x, y + 12, -2147483639, 0);
		}
	}

	/**
	 * <p>
	 * Draw save slot info panel.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Not used.
	 * @param height
	 *            Not used.
	 * @param level
	 *            Level value.
	 * @param name
	 *            Name.
	 * @param hours
	 *            Play time hours.
	 * @param minutes
	 *            Play time minutes.
	 * @param flag
	 *            Highlighted.
	 * @param flag0
	 *            Has data.
	 * @param gameflag
	 *            Not used.
	 */
	public static void drawSaveSlot(Graphics gc, int x, int y, int width,
			int height, int level, String name, int hours, int minutes, boolean flag,
			boolean flag0, boolean[] gameflag) {
		int lineColor = 0;
		int fillColor = 0;
		if (flag) {
			lineColor = 0x4e5d93;
			fillColor = 0xc1e2c3;
		} else {
			lineColor = 0xa89c95;
			fillColor = 0xffebc8;
		}

		gc.setColor(fillColor);
		gc.fillRoundRect(x, y, 73, 42, 12, 12);
		gc.setColor(lineColor);
		gc.drawRoundRect(x, y, 73, 42, 12, 12);
		gc.setColor(fillColor);
		gc.fillRoundRect(x + 73 - 10, y + 14, 57, 28, 12, 12);
		gc.setColor(lineColor);
		gc.drawRoundRect(x + 73 - 10, y + 14, 57, 28, 12, 12);
		gc.setColor(fillColor);
		gc.fillRect(x + 73 - 11, y + 14, 11, 28);
		gc.setColor(0x34397b);

		if (!flag0) {
			gc.drawString("\u6682\u65e0\u5b58\u6863", x + 60, y + 42, 33);
			if (flag)
				sprites.draw(gc, x, y + 21, -2147483639, 0);
		} else {
			UiHelper.fillPanel(gc, x + 73 + 5, y, 37, 16, lineColor);

			gc.drawString(name, x + 120, y + 42, 40);

			gc.fillRect(x + 2, y + 42 - 11, 23, 7);
			// The counter is drawn as hours, separator frame 58, minutes, over the dark strip filled
			// just above.
			drawDigits(gc, x + 23, y + 42 - 11, hours, minutes, 47, 58);
			drawCounter(gc, x + 73 + 22, y, level);

			sprites.drawAt(gc, x + 73 + 24, y, 20, 20);

			if (flag)
				sprites.draw(gc, x, y + 21, -2147483639, 0);
		}
	}

	private static void drawSmallNumber(Graphics gc, int x, int y, int value,
			int max) {
		drawDigits(gc, x, y, value, max, 47, 57);
	}

	// Draws "value<separator>max" right-aligned at x, using digit frames
	// starting at digitBase.
	private static void drawDigits(Graphics gc, int x, int y, int value, int max,
			int digitBase, int separator) {
		// Values are drawn by magnitude with no minus sign. Integer.MIN_VALUE stays negative after
		// negation and is drawn as a single zero.
		if (value < 0)
			value = -value;
		if (max < 0)
			max = -max;

		int count = 0;
		int step = sprites.getFrameWidth(digitBase) + 1;

		// Digits go right to left from x with anchor 24 (TOP | RIGHT), one step per glyph. For
		// value 7 and max 120 the order is 0, 2, 1, separator, 7, which reads "7", separator,
		// "120". Zero draws one zero glyph.
		if (max <= 0) {
			sprites.drawAt(gc, x - step * count, y, digitBase, 24);
			count++;
		}

		for (; max > 0; max /= 10) {
			int digit = max % 10;
			sprites.drawAt(gc, x - step * count, y, digitBase + digit, 24);
			count++;
		}

		sprites.drawAt(gc, x - step * count, y, separator, 24);
		count++;
		if (value <= 0)
			sprites.drawAt(gc, x - step * count, y, digitBase, 24);
		for (; value > 0; value /= 10) {
			int digit = value % 10;
			sprites.drawAt(gc, x - step * count, y, digitBase + digit, 24);
			count++;
		}
	}

	/**
	 * Right-aligned at x like drawDigits, using frames 59 + digit. For 305 the 5 is at x, the 0 at
	 * x - step and the 3 at x - 2 * step.
	 */
	private static void drawCounter(Graphics gc, int x, int y, int value) {
		int count = 0;
		int step = sprites.getFrameWidth(59) + 1;

		if (value <= 0) {
			sprites.drawAt(gc, x - step * count, y, 59, 24);
			count++;
		}

		for (; value > 0; value /= 10) {
			int digit = value % 10;
			sprites.drawAt(gc, x - step * count, y, digit + 59, 24);
			count++;
		}
	}

	/**
	 * <p>
	 * Draw character info panel.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param flag
	 *            Draw highlight color.
	 * @param typeIndex
	 *            Index into the resource ids.
	 * @param level
	 *            Counter value.
	 * @param person
	 *            Paint target.
	 */
	public static void drawCharacterPortrait(Graphics gc, int x, int y,
			boolean flag, int typeIndex, int level, Sprite person) {
		if (flag)
			gc.setColor(0xb8d6c2);
		else
			gc.setColor(0xa89c95);

		gc.fillRoundRect(x, y, 72, 72, 17, 17);

		gc.setColor(0x4e5d93);
		gc.fillRoundRect(x, y, 72, 15, 17, 17);
		gc.fillRect(x, y + 8, 72, 7);
		gc.setColor(0x2c3e7e);
		gc.drawRoundRect(x, y, 72, 72, 17, 17);

		sprites.drawAt(gc, x + 2, y + 1, resIds[typeIndex], 20);
		drawCounter(gc, x + 72 - sprites.getFrameWidth(20) - 3, y
				+ 3, level);

		sprites.drawAt(gc, x + 72 - 2, y + 1, 20, 24);

		// person must not be null here; it is painted at its own stored position.
		person.paint(gc, 0, 0, 0);
		person.update();

		if (flag)
			drawTitle(gc, x + 72, y + 72, 40);
	}

	/**
	 * <p>
	 * Reset scroll position.
	 * </p>
	 */
	public static void resetScroll() {
		scrollOffset = 0;
	}

	/**
	 * <p>
	 * Draw scrolling text.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param s
	 *            String.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Clip width.
	 */
	public static void drawScrollingText(Graphics gc, String s, int x, int y,
			int width) {
		// Anchor 36 is BOTTOM | LEFT, so y is the text bottom. The clip keeps 20 pixels above it
		// and 10 below.
		gc.setClip(x, y - 20, width, 30);
		gc.setColor(0);
		// Text starts at the box centre and moves 2 pixels left per call. It restarts once its
		// start passes x minus its estimated width of length * CHAR_WIDTH.
		if (x + width / 2 - scrollOffset < x - s.length()
				* GfxUtil.CHAR_WIDTH)
			scrollOffset = 0;
		else {
			scrollOffset++;
			scrollOffset++;
		}

		gc.drawString(s, x + width / 2 - scrollOffset, y, 36);
		gc.setClip(0, 0, 208, 208);
	}

	/**
	 * <p>
	 * Draw menu items and value.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param as
	 *            String array.
	 * @param gap
	 *            Y gap.
	 * @param focus
	 *            Focus item index.
	 * @param anchor
	 *            String anchor.
	 */
	public static void drawMenuItems(Graphics gc, int x, int y, String[] as,
			int gap, int focus, int anchor) {
		for (int i = 0; i < as.length; i++) {
			if (as[i].endsWith("*"))
				gc.setColor(0xff0000);
			else {
				gc.setColor(0x2c3e7e);
			}

			if (i == focus) {
				// The focused item is drawn one pixel right and down from the others.
				gc.drawString(as[i], x + 2, y + i * gap + 1, anchor);
				// The cursor appears only with anchor 24 (TOP | RIGHT), three character widths
				// left of the right-aligned text.
				if (anchor == 24) {
					drawTitle(gc, x - GfxUtil.CHAR_WIDTH * 3, y + i * gap
							+ (GfxUtil.fontHeight / 3), anchor);
				}
			} else {
				gc.drawString(as[i], x, y + i * gap, anchor);
			}
		}
	}

	/**
	 * <p>
	 * Draw menu items, no value.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param as
	 *            String array.
	 * @param gap
	 *            Y gap.
	 * @param start
	 *            Start index.
	 * @param anchor
	 *            String anchor.
	 * @param flag
	 *            Can be clicked.
	 */
	public static void drawCheckItems(Graphics gc, int x, int y, String[] as,
			int gap, int start, int anchor, boolean[] flag) {
		for (int i = 0; i < as.length; i++) {
			// flag is indexed by i + start, so it needs at least start + as.length entries. Null
			// enables every item.
			if (flag == null || flag[i + start])
				gc.setColor(0x2c3e7e);
			else
				gc.setColor(0xa89c95);

			// A trailing "*" turns the item red whatever its enabled state.
			if (as[i].endsWith("*"))
				gc.setColor(0xff0000);
			gc.drawString(as[i], x, y + i * gap, anchor);
		}
	}

	/**
	 * <p>
	 * Draw icon list.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param gap
	 *            Y gap.
	 * @param is
	 *            Icon ids.
	 */
	public static void drawIconList(Graphics gc, int x, int y, int gap, int[] is) {
		for (int i = 0; i < is.length; i++) {
			sprites.draw(gc, x, y + gap * i, 8, 0);
			sprites.draw(gc, x + 2, y + 1 + gap * i, is[i], 0);
		}
	}

	/**
	 * <p>
	 * Calculate ring icon position.
	 * </p>
	 * 
	 * @param x
	 *            Not used.
	 * @param y
	 *            Not used.
	 * @param radius
	 *            Distance from the center.
	 * @param count
	 *            Icon count.
	 */
	public static void initRing(int x, int y, int radius, int count) {
		// Positions are computed once; later calls with another radius or count change nothing.
		// drawRing needs this to have run first.
		if (ringPositions != null)
			return;
		// 104 is the middle of the 208-pixel area that the clip resets use. Half the icon size is
		// subtracted so the icon's centre, not its corner, lands on the ring.
		int centerX = 104 - sprites.getFrameWidth(ringIcons[0]) / 2;
		int centerY = 104 - sprites.getFrameHeight(ringIcons[0]) / 2;
		ringPositions = new int[count][2];
		for (int i = 0; i < ringPositions.length; i++) {
			// Angles are whole degrees computed as i * 360 / count, so there is no accumulated
			// rounding: count 5 gives 0, 72, 144, 216, 288. The sin and cos results are divided by
			// 1024, treating them as fixed point with 1024 as one.
			ringPositions[i][0] = centerX - GfxUtil.sin(i * 360 / count) * radius / 1024;
			ringPositions[i][1] = centerY - GfxUtil.cos(i * 360 / count) * radius / 1024;
		}

	}

	/**
	 * <p>
	 * Draw ring icons.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Not used.
	 * @param y
	 *            Not used.
	 * @param focus
	 *            Focus item index.
	 */
	public static void drawRing(Graphics gc, int x, int y, int focus) {
		// centerIcons is indexed before the range check below, so focus must be 0..4 here. The
		// check only guards the corner markers.
		sprites.drawAt(gc, 97, 97, centerIcons[focus], 20);
		int offset = 0;
		for (int i = 0; i < ringPositions.length; i++) {
			if (i == focus)
				offset = 4;
			else
				offset = 0;

			// Icon 4 is shown normally only while the sub scene is ready; otherwise frame 91 takes
			// its place.
			if (i == 0 || i != 4
					|| GameManager.getInstance()
							.getSubScene()
							.isUnlocked()) {
				sprites.draw(gc, ringPositions[i][0] + offset, ringPositions[i][1]
						+ offset, ringIcons[i], 0);
			} else {
				sprites.draw(gc, ringPositions[i][0] + offset, ringPositions[i][1]
						+ offset, 91, 0);
			}
		}

		if (focus < 0 || focus >= ringPositions.length)
			return;
		int left = ringPositions[focus][0] + 4;
		int top = ringPositions[focus][1] + 4;
		int boxWidth = sprites.getFrameWidth(82);
		int boxHeight = sprites.getFrameHeight(82);
		// corner markers around the focused icon
		sprites.draw(gc, left - 2, top - 2, 77, 0);
		sprites.draw(gc, left - 2 + (boxWidth + 4), top - 2, -2147483571, 0);
		sprites.draw(gc, left - 2, top - 2 + (boxHeight + 4), 0x4000004d, 0);
		sprites.draw(gc, left - 2 + (boxWidth + 4), top - 2 + (boxHeight + 4), -1073741747, 0);

	}

	/**
	 * <p>
	 * Draw value bars.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Background width.
	 * @param height
	 *            Background height.
	 * @param currentValues
	 *            Current values.
	 * @param maxValues
	 *            Maximum values.
	 * @param title
	 *            Not used.
	 * @param highlighted
	 *            Draw highlight status.
	 */
	public static void drawBarGroup(Graphics gc, int x, int y, int width,
			int height, int[] currentValues, int[] maxValues, int title, boolean highlighted) {
		// maxValues holds the maxima three places after the current values, so row r is currentValues[r]
		// out of maxValues[r + 3]. maxValues needs six entries and no maximum may be zero.
		int count = 3;

		gc.setClip(0, 0, 208, 208);
		int barWidth = width - barHeight - 4;
		int left = x + barHeight + 2;
		int top = 0;
		int startY = y;
		for (int row = 0; row <= 2; row++) {
			// Rows are stacked barHeight + barGap apart: with 10 and 1 they start at y, y + 11 and
			// y + 22.
			top = startY + barGap * row + barHeight * row;
			if (highlighted) {
				gc.setColor(0xffeac4);
				gc.fillRoundRect(left, top, barWidth, barHeight, 4, 4);
				gc.setColor(0x01073c);
				gc.fillRoundRect(left + 1, top + 1, barWidth - 2, barHeight - 2, 4, 4);
			} else {
				gc.setColor(0x01073c);
				gc.fillRoundRect(left, top, barWidth, barHeight, 4, 4);
			}

			for (int line = 0; line < barColors[row].length; line++) {
				gc.setColor(barColors[row][line]);
				// The first and last colour lines start one pixel further in and are two pixels
				// shorter, giving the fill rounded ends.
				if (line == 0 || line == barColors[row].length - 1)
					gc.drawRect(left + 2, top + line + 1, (barWidth - 4) * currentValues[row]
							/ maxValues[row + count], 1);
				else
					gc.drawRect(left + 1, top + line + 1, (barWidth - 2) * currentValues[row]
							/ maxValues[row + count], 1);
			}

			drawCounter(gc, x + width - 3, top + 1, currentValues[row]);
			if (row == 0)
				if (highlighted)
					sprites.draw(gc, x, top, 81, 0);
				else
					sprites.draw(gc, x, top, 80, 0);
		}

	}

	/**
	 * <p>
	 * Draw gradient bar.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param x
	 *            Position x.
	 * @param y
	 *            Position y.
	 * @param width
	 *            Ignored.
	 * @param height
	 *            Ignored.
	 * @param value
	 *            Value.
	 * @param max
	 *            Maximum value.
	 */
	public static void drawGradientBar(Graphics gc, int x, int y, int width,
			int height, int value, int max) {
		gc.setClip(0, 0, 208, 208);
		// The bar is always 15 pixels long: value 6 of 10 fills 9. Only the first three gradient
		// colours are used.
		int fill = value * 15 / max;
		for (int row = 0; row < 3; row++) {
			gc.setColor(gradientTop[row]);
			gc.drawLine(x + fill, y, x + 15 - 1, y);
			gc.setColor(gradientBottom[row]);
			gc.drawLine(x, y, x + fill, y);
			y++;
		}

	}

	/**
	 * <p>
	 * Draw progress bar while loading.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param progress
	 *            Progress out of 60.
	 */
	public static final void drawProgress(Graphics gc, int progress) {
		gc.setColor(0xb0a7a0);
		// progress 60 fills 188 pixels from x 10, ending 10 pixels short of 208. The light strip
		// is 2 pixels inside vertically.
		gc.fillRect(10, 168, progress * 188 / 60, 10);
		gc.setColor(0xffebc8);
		gc.fillRect(10, 170, progress * 188 / 60, 6);
	}

	/**
	 * <p>
	 * Draw menu tips.
	 * </p>
	 * 
	 * @param gc
	 *            Graphics.
	 * @param left
	 *            Sprite frame at the bottom left.
	 * @param right
	 *            Sprite frame at the bottom right.
	 */
	public static void drawFooter(Graphics gc, int left, int right) {
		// Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, pinning the frames to the bottom
		// corners.
		sprites.drawAt(gc, 0, 206, left, 36);
		sprites.drawAt(gc, 208, 206, right, 40);
	}

	public static final void drawTitle(Graphics gc, int x, int y, int type) {
		sprites.drawAt(gc, x, y, 73, type);
	}

	public static void drawBlink(Graphics gc, int x, int y, boolean flag) {
		if (blinkState) {
			blinkState = false;
		} else {
			blinkState = true;
		}
		if (flag) {
			sprites.draw(gc, x, y - 30, 73, 0);
			return;
		}
		sprites.draw(gc, x, y - 30, -2147483575, 0);
	}

	public static void drawHeaderLabel(Graphics gc, int left, int top, int width, int height,
			String text, int type) {
		int color = 0xafa7a4;
		int frame = 0x10;
		int boxHeight = 0xf;
		int boxWidth = 0x54;

		UiHelper.fillPanel(gc, left, top, 32, boxHeight, color);
		gc.drawLine(left, top + boxHeight - 1, left + boxWidth, top + boxHeight - 1);
		gc.setColor(0);
		// Anchor 0x18 is TOP | RIGHT, so the text ends where the underline ends.
		gc.drawString(text, left + boxWidth, top - 2, 0x18);
		sprites.drawAt(gc, left + 3, top + boxHeight - 1, frame, 0x24);
	}

	private static void drawBarValue(Graphics gc, int left, int top, int boxWidth, int boxHeight,
			int value, int title, int color, int reserved) {

		UiHelper.fillPanel(gc, left, top, 32, boxHeight, color);
		gc.drawLine(left, top + boxHeight - 1, left + boxWidth, top + boxHeight - 1);
		gc.setColor(0);
		// Values below 9999 end at three quarters of the box width (63 for width 84); longer ones
		// end at the right edge.
		if (value < 9999)
			drawCounter(gc, left + boxWidth * 3 / 4, top + boxHeight / 2, value);
		else
			drawCounter(gc, left + boxWidth, top + boxHeight / 2, value);

		sprites.drawAt(gc, left + 3, top + boxHeight - 1, title, 0x24);

	}

	private static void drawBarWithLabels(Graphics gc, int left, int top, int boxWidth,
			int boxHeight, int value, int max, int title, int type, int color, int reserved) {

		UiHelper.fillPanel(gc, left, top, 32, boxHeight, color);
		gc.drawLine(left, top + boxHeight - 1, left + boxWidth, top + boxHeight - 1);

		// Only the type 69 call with title 22 or 23 draws a filled bar. It starts 33 pixels in,
		// past the 32-pixel label panel: width 84 gives a 51-pixel bar, and max must not be zero.
		if (type == 69) {
			if (title == 22) {
				// bar in the gradient colors
				int barLength = boxWidth - 33;
				int lineY = top + boxHeight / 2;
				int barX = left + 33;
				gc.setClip(0, 0, 208, 208);
				int fill = barLength * value / max;
				// One line per colour entry, going down from the box's middle. The unfilled part
				// uses gradientTop and the filled part the chosen colour set.
				for (int row = 0; row < gradientBottom.length; row++) {
					gc.setColor(gradientTop[row]);
					gc.drawLine(barX + fill, lineY, barX + barLength - 1, lineY);
					gc.setColor(gradientBottom[row]);
					gc.drawLine(barX, lineY, barX + fill, lineY);
					lineY++;
				}
			} else if (title == 23) {
				// bar in the second bar color set
				int colorSet = 1;
				int barLength = boxWidth - 33;
				int lineY = top + boxHeight / 2;
				int barX = left + 33;
				gc.setClip(0, 0, 208, 208);
				int fill = barLength * value / max;
				for (int row = 0; row < barColors[colorSet].length; row++) {
					gc.setColor(gradientTop[row]);
					gc.drawLine(barX + fill, lineY, barX + barLength - 1, lineY);
					gc.setColor(barColors[colorSet][row]);
					gc.drawLine(barX, lineY, barX + fill, lineY);
					lineY++;
				}
			}
		}

		// The value and max use digit frames from 59, with the type frame as the separator.
		drawDigits(gc, left + boxWidth, top + boxHeight / 2, value, max, 59, type);
		sprites.drawAt(gc, left + 3, top + boxHeight - 1, title, 0x24);

	}

	static {
		gradientTop = new int[] { 11909055, 11909055, 9674142, 9674142,
				6711923, 6711923 };
		gradientBottom = new int[] { 16275791, 16275791, 13511714, 13511714,
				10753809, 10753809 };
	}
}
