package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import rpg.extend.ui.UiDraw;

/**
 * 底部单位信息面板
 * <p>
 * 在游戏场景底部绘制一排单位状态信息栏，显示每个单位的 HP/MP/SP 数值条、
 * 等级等。当前选中单位在选择状态下高亮显示。
 * <p>
 * 面板采用单例模式。
 */
final class UnitBarPanel {
	/** 面板宽度 */
	private int panelSize;

	/** 面板高度 */
	private int barHeight;

	/** 最大可见单位数 */
	private static final int MAX_UNITS = 3;

	/** 底部面板起始 Y 坐标 */
	private int startY;
	/** 底部面板结束 Y 坐标 */
	private int endY;

	/** 单位面板数组 */
	private BattleScene[] units;

	/** 单位特效场景数组 */
	private GameScene[] unitEffects;

	/** 当前单位数量 */
	private int unitCount;

	/** 信息盒之间的间距 */
	private int slotPadding;
	/**
	 * 每个单位信息盒的宽度
	 * <p>
	 * 根据面板宽度和最大单位数计算
	 */
	private int slotWidth;

	/** 第一个信息盒的 X 起始坐标 */
	private int originX;
	/** 信息盒的高度（= barHeight） */
	private int originY;

	/**
	 * 每个单位的数值条显示值缓存（平滑动画用）
	 * <p>
	 * <code>[unitIndex][0]</code> = 显示 HP
	 * <code>[unitIndex][1]</code> = 显示 MP
	 * <code>[unitIndex][2]</code> = 显示 SP
	 * <code>[unitIndex][3]</code> = 最大 HP
	 * <code>[unitIndex][4]</code> = 最大 MP
	 * <code>[unitIndex][5]</code> = 最大 SP
	 */
	private int[][] barValues;

	/** 当前单例实例 */
	private static UnitBarPanel instance;

	private GameWorld world;

	/**
	 * 绘制所有单位的信息栏。
	 * <p>
	 * 绘制顺序：
	 * 1. 逐单位计算 HP/MP/SP 平滑插值
	 * 2. 为每个单位绘制状态信息栏
	 */
	public final void paintUnits(Graphics g) {
		world = GameWorld.getInstance();
		// 更新 HP/MP 数值平滑动画
		for (int i = 0; i < unitCount; i++) {
			UnitActor u = units[i];

			// HP 平滑插值（每次步进 99）
			int hp = u.getHp();
			if (barValues[i][0] < hp) {
				// The displayed value moves at most 99 per paint and is clamped so it never passes
				// the target. For example, 50 toward 300 goes 149, 248, 300.
				barValues[i][0] += 99;
				barValues[i][0] = Math.min(barValues[i][0], hp);
			} else if (hp < barValues[i][0]) {
				barValues[i][0] -= 99;
				barValues[i][0] = Math.max(barValues[i][0], hp);
			}
			// MP 平滑插值
			int mp = u.getMp();
			if (barValues[i][1] < mp) {
				barValues[i][1] += 99;
				barValues[i][1] = Math.min(barValues[i][1], mp);
			} else if (mp < barValues[i][1]) {
				barValues[i][1] -= 99;
				barValues[i][1] = Math.max(barValues[i][1], mp);
			}
			// SP 平滑插值
			int sp = u.getStamina();
			if (barValues[i][2] < sp) {
				barValues[i][2] += 99;
				barValues[i][2] = Math.min(barValues[i][2], sp);
			} else if (sp < barValues[i][2]) {
				barValues[i][2] -= 99;
				barValues[i][2] = Math.max(barValues[i][2], sp);
			}
		}

		// 逐个单位绘制信息栏
		for (int i = 0; i < unitCount; i++) {
			// Slot x is originX + i * (padding + width), giving 4, 72 and 140. y is fixed at 173.
			// Only the world's current unit, in state 0, is highlighted.
			UiDraw.drawBarGroup( g, originX + i * slotPadding
					+ i * slotWidth, 173, slotWidth, originY,
					barValues[i], barValues[i], units[i].hero.level,
					world.currentUnit == i && world.state == 0);
		}
	}

	/**
	 * 从每个单位的状态数据同步最大值到缓存数组。
	 */
	public final void syncStats() {
		for (int i = 0; i < unitCount; i++) {
			UnitActor u = units[i];
			barValues[i][3] = u.getMaxHp();
			barValues[i][4] = u.getMaxMp();
			barValues[i][5] = u.getMaxStamina();
		}
	}

	/**
	 * 向面板添加一个单位面板。
	 * <p>
	 * 初始化该单位的 HP/MP/SP 缓存值和最大值缓存，同时将单位添加到内部列表。
	 *
	 * @param fromScene
	 *            要添加的单位场景
	 */
	public final void addUnit(BattleScene fromScene) {
		// At most MAX_UNITS units fit before clearUnits. A fourth call throws
		// ArrayIndexOutOfBoundsException.
		barValues[unitCount][0] = fromScene.getHp();
		barValues[unitCount][1] = fromScene.getMp();
		barValues[unitCount][2] = fromScene.getStamina();
		barValues[unitCount][3] = fromScene.getMaxHp();
		barValues[unitCount][4] = fromScene.getMaxMp();
		barValues[unitCount][5] = fromScene.getMaxStamina();
		units[unitCount++] = fromScene;
	}

	/**
	 * 清空所有单位面板。
	 * <p>
	 * 通知每个已有单位并重置计数器。
	 */
	public final void clearUnits() {
		// Every non-null slot is ticked, including slots left over beyond unitCount. The slots
		// themselves are not nulled.
		for (int u = units.length, i = 0; i < u; i++) {
			if (units[i] != null) {
				units[i].closeMenu();
			}
		}
		unitCount = 0;
	}

	/**
	 * 获取 UnitBarPanel 的单例实例。
	 */
	public static final UnitBarPanel getInstance() {
		// The instance is created on the first call and reused afterwards.
		if (instance == null) {
			instance = new UnitBarPanel();
		}
		return instance;
	}

	/**
	 * 私有构造函数，计算底部面板布局参数。
	 * <p>
	 * 面板宽 208、高 55；信息盒宽度为 (208 - 4 * 间距) / MAX_UNITS。
	 */
	private UnitBarPanel() {
		units = new BattleScene[MAX_UNITS];
		unitEffects = new GameScene[MAX_UNITS];
		world=GameWorld.getInstance();
		panelSize = 208;
		barHeight = 55;
		startY = 0;
		// endY is 208 - 55 = 153.
		endY = panelSize - barHeight;

		slotPadding = 2<<1;
		// The four 4 px gaps take 16 px, giving (208 - 16) / 3 = 64, so 3 * 64 + 16 fills 208
		// exactly.
		slotWidth = (panelSize - (slotPadding<<2)) / MAX_UNITS;

		originX =  0 + slotPadding;
		originY = barHeight;

		barValues = new int[MAX_UNITS][6];
	}
}
