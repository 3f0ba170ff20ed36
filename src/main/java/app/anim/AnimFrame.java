/*
 * Holds one animation frame built only by the static read method from a binary stream. A frame has
 * either a rectangle made absolute by its offsets or, when mode is not negative, five flag bytes
 * and up to three comparisons against the party's first command value. Its conditional entries are
 * ranked by kind. The chosen entry is cached until markDirty is called, and read leaves each new
 * frame dirty so that the first getSelectedFrames call does the ranking.
 */
package app.anim;

import java.io.DataInputStream;

import rpg.extend.game.GameSave;
import rpg.extend.script.ByteReader;

/**
 * 动作帧,一段动作由多帧构成
 */
public final class AnimFrame {
	/**
	 * 该帧动作是否生效
	 */
	private boolean enabled;
	/**
	 * 该帧的编号
	 */
	private int id;
	/**
	 * 该帧所有的块相对于锚点的X偏移量,
	 */
	private int offsetX;
	/**
	 * 该帧所有的块相对于锚点的Y偏移量.
	 */
	private int offsetY;
	/**
	 * 该帧设置的显示模式,<0表示使用矩形,如果>=0,则表示使用指定帧显示模式,
	 */
	private int mode;
	/**
	 * 该帧设置的显示条件标志
	 */
	private boolean[] conditionUsed;
	/**
	 * 该帧设置的显示条件值
	 */
	private byte[] conditionValues;
	/**
	 * 该帧设置的条件
	 */
	private byte[] flags;
	/**
	 * 该帧的所有动作所构成的外接矩形.
	 */
	private short[] bounds;
	/**
	 * 该帧动作的分层
	 */
	private int layer;
	/**
	 * 该帧的附加数据,可能为null
	 */
	private byte[] extra;
	/**
	 * 动作帧所对应的动作条件
	 */
	private EventScript[] entries;
	/**
	 * 当前符合显示条件的,条件优先级最高的条件的动作帧
	 */
	private EventScript activeEntry;
	/**
	 * 是否是脏数据,如果是脏数据,那么在获取动作的时候需要更新
	 */
	private boolean dirty;

	/**
	 * 该帧是否生效
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * 将该帧设置为不生效
	 */
	public final void disable() {
		enabled = false;
	}

	/**
	 * 将该帧设置为生效
	 */
	public final void enable() {
		enabled = true;
	}

	/**
	 * 检测该帧是否满足显示条件
	 */
	public final boolean conditionsMet() {
		// 得到队伍的队列信息
		GameSave gameSave = GameSave.getInstance();
		int[] partyCommands = gameSave.getPartyCommands();
		// 如果该帧设置了条件,则进行检测
		for (int i = 0; i < 3; i++) {
			boolean flag = true;
			// 检测该条件是否需要作为转条件决定因素,如果否,则无需理会
			if (conditionUsed[i]) {
				// 所有条件都与队列信息的第一个值比较
				int temp = partyCommands[0];
				// 检测,看是否该人物信息处于该动作的条件上
				switch (i) {
				case 0:
					flag = temp > conditionValues[i];
					break;
				case 1:
					flag = temp == conditionValues[i];
					break;
				case 2:
					flag = temp < conditionValues[i];
				}
				// The first failing slot ends the check; with no slot in use the result is true.
				if (!flag) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 取得该帧动作的外接矩形.
	 */
	public final short[] getBounds() {
		return bounds;
	}

	/**
	 * 取得该帧动作的层面
	 */
	public final int getLayer() {
		return layer;
	}

	public final byte[] getExtra() {
		return extra;
	}

	/**
	 * 设置本帧为脏数据
	 */
	public final void markDirty() {
		dirty = true;
	}

	/**
	 * 返回该动画帧指定的显示条件集
	 * 
	 * @return 显示条件集
	 */
	public final EventScript[] getEntries() {
		// An empty entry array is reported as null, the same as having no array, so callers need
		// only one check.
		return (entries == null || entries.length == 0) ? null : entries;
	}

	/**
	 * 该帧所有的若干动作,即绘制的图片帧的集合.
	 * 
	 * @return 返回NULL表示该动画帧已经纯数据帧,不需要进行绘制,调用者也不许进行循环遍历
	 */
	public final ByteReader[] getSelectedFrames() {
		// The ranking runs only after markDirty or right after read; otherwise the cached entry is
		// reused even if the game state has changed since.
		if (dirty) {
			byte kind;
			// 首先设置本帧为非脏数据,然后其条件优先级比较置为空,开始新的比较
			dirty = false;
			activeEntry = null;
			// Starting at -1 means an entry is only picked if its kind is 0 or more. The strict
			// comparison keeps the first of equal kinds: with kinds 2, 5, 5 all passing, the
			// second entry wins.
			kind = -1;
			// 将每一个条件优先级和最高优先级进行比较,如果条件符合并且超过记录的最高优先级,则记录
			for (int i = 0, len = entries.length; i < len; i++) {
				// 如果条件优先级更高,并且当前环境满足该条件,则置为最高优先级
				if (entries[i].getKind() > kind && entries[i].checkConditions()) {
					kind = entries[i].getKind();
					activeEntry = entries[i];
				}
			}
		}
		// 经过上一步即取得最高优先级,则根据最高优先级符合的帧显示动作进行绘制
		return activeEntry == null ? null : activeEntry.getActions();
	}

	/**
	 * 取得该帧的编号
	 */
	public final int getId() {
		return id;
	}

	/**
	 * 取得该帧偏移量.
	 */
	public final int getOffsetX() {
		return offsetX;
	}

	/**
	 * 取得该帧偏移量
	 */
	public final int getOffsetY() {
		return offsetY;
	}

	/**
	 * 取得该帧的动作命令标志
	 */
	public final int getKind() {
		// flags is filled only when mode is 0 or more.
		return flags[0];
	}

	/**
	 * 检测第四个转条件.
	 */
	public final boolean isFlagThree() {
		return flags[3] == 1;
	}

	/**
	 * 检测第五个转条件
	 */
	public final boolean isFlagFour() {
		return flags[4] == 1;
	}

	/**
	 * 取得该帧的显示模式索引
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * 从输入流中读入一帧
	 * 
	 * @param source
	 *            数据源
	 * @return AnimFrame
	 */
	public final static AnimFrame read(DataInputStream source) {
		AnimFrame animFrame = null;
		try {
			animFrame = new AnimFrame();
			// Fields are read in this fixed order. Any read error, or an entry that fails to
			// parse, makes the whole method return null rather than a partial frame.
			animFrame.id = source.readInt();
			// 读入偏移量
			animFrame.offsetX = source.readShort();
			animFrame.offsetY = source.readShort();
			// 读入mode,如果小于0,则说明采用矩形边界,否则采用指定帧模式
			animFrame.mode = source.readShort();
			// 如果采用指定帧模式,则读入附加标志和条件,否则读入该矩形区域
			if (animFrame.mode >= 0) {
				// 读入转条件和flag
				animFrame.flags = new byte[5];
				// There are five flag bytes: getKind reads index 0 and the two flag checks read
				// indices 3 and 4.
				source.readFully(animFrame.flags);
				animFrame.conditionUsed = new boolean[3];
				animFrame.conditionValues = new byte[3];
				// 读入转条件标记和转条件值
				for (int i = 0; i < 3; i++) {
					// 读入条件标志
					animFrame.conditionUsed[i] = source.readBoolean();
					// 如果该条件生效,则读入条件值
					if (animFrame.conditionUsed[i]) {
						// A slot that is not in use has no value byte in the stream, so its value
						// stays 0.
						animFrame.conditionValues[i] = source.readByte();
					}
				}
			} else {
				// 读入边界
				animFrame.bounds = new short[4];
				for (int i = 0; i < 4; i++) {
					animFrame.bounds[i] = source.readShort();
				}
				// 因为是相对坐标,所以加上偏移量形成绝对坐标
				animFrame.bounds[0] += animFrame.offsetX;
				animFrame.bounds[1] += animFrame.offsetX;
				animFrame.bounds[2] += animFrame.offsetY;
				animFrame.bounds[3] += animFrame.offsetY;
			}
			// 读入层面
			animFrame.layer = source.readByte();
			// 如果有附加数据,则读入
			if (source.readBoolean()) {
				// When its presence flag is set, the extra data is always exactly six bytes;
				// otherwise extra stays null.
				animFrame.extra = new byte[6];
				source.readFully(animFrame.extra);
			}
			// 读入条件动作的个数
			byte shapes = source.readByte();
			animFrame.entries = new EventScript[shapes];
			for (int i = 0; i < shapes; i++) {
				// 读取每个条件动作
				if ((animFrame.entries[i] = EventScript.read(source)) == null) return null;
			}
			// 等待优先级计算
			animFrame.dirty = true;
		} catch (Exception e) {
			return null;
		}
		return animFrame;
	}

	private AnimFrame() {
	}
}
