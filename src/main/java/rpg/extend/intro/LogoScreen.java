/*
 * Plays the startup logo as a state machine advanced by each paint call, with counter and step as
 * its clock. The first paint loads the images; from paint 30 it waits for one of two key actions
 * from the parent screen, shows three images briefly, steps through animationFrames, idles, then
 * frees its images. isFinished turns true only at that last point.
 */
package rpg.extend.intro;

import app.resource.ResourceReader;
import app.sound.SoundPlayer;
import app.view.BaseMidlet;
import rpg.extend.game.GameScreen;
import rpg.gfx.util.GfxUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {

	/**
	 * Ignores type, width and height: every screen is built in mode 3 at 208 by 208, and the
	 * constructor stores neither param nor midlet.
	 */
	public static LogoScreen create(int type, GameScreen parent, int param,
			int width, int height, BaseMidlet midlet) {
		return new LogoScreen(3, parent, param, 208, 208,
				midlet);
	}

	private GameScreen m_parent;
	private int m_mode;
	private int m_state;
	private int width;
	private int height;

	private Image titleImg, logoImg, bottomImg;

	private Image headerImg = null;

	private Image[] animationImgs;

	private SoundPlayer ste;

	private boolean finished = false;

	private int counter = 0;

	private static int speed = 40;

	private int step = 0;

	/**
	 * Base x of the three animation columns, before the centring offset added in state 4.
	 */
	private int[] columnX = { 35, 88, 140 };// 横坐标

	private int[] tp = { 16, 14, 5, 1, -3, -2, 2 };

	private int[] tp2 = { 18, 15, -2, 0 };

	/**
	 * Each row is one step: for column i, an image code at 2i and a value at 2i+1. Code -1 skips
	 * the column, 5 draws a flash picked by the value, 3 and 4 draw those images in column 0 or 2,
	 * and any other code draws that image lowered by the value.
	 */
	private int animationFrames[][] = {
			{ 2, tp[2], 0, tp[2], 1, tp[2], speed },
			{ 2, tp[1], 0, tp[1], 1, tp[1], speed },
			{ 2, tp[0], 0, tp[0], 1, tp[0], speed },
			// 以上图片刷新
			// 以下闪光
			{ -1, tp2[0], -1, tp2[0], -1, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[0], -1, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[1], -1, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[2], -1, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[3], -1, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[0], -1, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[1], 5, tp2[0], speed },
			{ -1, tp2[0], 5, tp2[2], 5, tp2[1], speed },
			{ 5, tp2[0], 5, tp2[3], 5, tp2[2], speed },
			{ 5, tp2[1], 5, tp2[0], 5, tp2[3], speed },
			{ 5, tp2[2], 5, tp2[1], 5, tp2[0], speed },
			{ 5, tp2[3], 5, tp2[2], 5, tp2[1], speed },
			{ 5, tp2[0], 5, tp2[3], 5, tp2[2], speed },
			{ 5, tp2[1], 5, tp2[0], 5, tp2[3], speed },
			{ 5, tp2[2], 2, tp[0], 5, tp2[0], speed },
			{ 5, tp2[3], 2, tp[1], 5, tp2[1], speed },
			{ 5, tp2[0], 2, tp[2], 5, tp2[2], speed },
			{ 5, tp2[1], 2, tp[3], 5, tp2[3], speed },
			{ 5, tp2[2], 2, tp[4], 5, tp2[0], speed },
			{ 5, tp2[3], 2, tp[5], 5, tp2[1], speed },
			{ 3, tp[0], 2, tp[6], 5, tp2[2], speed },
			{ 3, tp[1], 2, tp[6], 5, tp2[3], speed },
			{ 3, tp[2], 2, tp[6], 5, tp2[0], speed },
			{ 3, tp[3], 2, tp[6], 5, tp2[1], speed },
			{ 3, tp[4], 2, tp[6], 5, tp2[2], speed },
			{ 3, tp[5], 2, tp[6], 5, tp2[3], speed },
			{ 4, tp[0], 2, tp[6], 3, tp[6], speed },
			{ 4, tp[1], 2, tp[6], 3, tp[6], speed },
			{ 4, tp[2], 2, tp[6], 3, tp[6], speed },
			{ 4, tp[6], 2, tp[6], 3, tp[6], 1000 } };

	private Image iconA = null;

	private Image iconB = null;

	private LogoScreen(int mode, GameScreen parent, int param, int width, int height,
			BaseMidlet midlet) {
		this.m_mode = mode;
		this.m_parent = parent;
		this.m_state = 0;
		this.width = width;
		this.height = height;

	}

	public final boolean isFinished() {
		return this.finished;
	}

	private void paintBackground(Graphics g) {
		g.setColor(14, 18, 11);
		g.fillRect(0, 0, this.width, this.height);
		int offset = this.width >> 1;
		int p = this.height / 4;
		g.drawImage(this.titleImg, offset, p, 3);
		if (this.m_mode > 0) {
			g.drawImage(this.logoImg, this.width / 2, this.height
					- this.bottomImg.getHeight() - 5, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
	}

	private void paintHeader(Graphics g) {
		int p = 0;
		// Header top is 55 at width 240, 15 at 320, and 0 otherwise, including the 208 from
		// create.
		if (this.width == 240) {
			p = 55;
		} else if (this.width == 320) {
			p = 15;
		}
		g.setClip(0, 0, this.width, this.height);
		g.setColor(14, 18, 11);
		g.fillRect(0, 0, this.width, this.height);
		g.drawImage(this.headerImg, this.width >> 1, p, Graphics.TOP
				| Graphics.HCENTER);
	}

	public final void paint(Graphics g) {
		this.counter++;
		if (this.counter == 1)// 载入资源
		{
			try {
				logoImg = ResourceReader.loadImage("/res/logoPng.bin", 0);
				bottomImg = ResourceReader.loadImage("/res/logoPng.bin", 1);
				headerImg = ResourceReader.loadImage("/res/logoPng.bin", 2);
				animationImgs = new Image[6];
				for (int i = 0; i < 6; i++)
					animationImgs[i] = ResourceReader.loadImage(
							"/res/logoPng.bin", 5 + i);
				iconA = ResourceReader.loadImage("/res/logoPng.bin", 11);
				iconB = ResourceReader.loadImage("/res/logoPng.bin", 12);
				titleImg = ResourceReader.loadImage("/res/logoPng.bin", 13);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// State 0 is never painted, since this runs on the first call before the switch.
			this.m_state = 1;
		} else if (this.counter == 30) {
			this.m_state = 2;
		}

		switch (this.m_state) {
		case 0:
			this.paintBackground(g);
			break;
		case 1:
			this.paintBackground(g);
			break;
		case 2:
			this.paintBackground(g);

			// Subtraction binds before >>, so x is (width - imageWidth) / 2; a 100-pixel image at
			// width 208 starts at 54.
			g.drawImage(this.bottomImg, this.width - this.bottomImg.getWidth()
					>> 1, this.height, Graphics.BOTTOM | Graphics.LEFT);
			int key = this.m_parent.getKeyAction();
			switch (key) {
			// Either key moves to state 3 with counter 60; this one also calls setPaused(true) and
			// playTrack(1, 1), the other setPaused(false).
			case 65536:
				GfxUtil.setPaused(true);
				GfxUtil.playTrack(1, 1);
				this.m_state = 3;
				this.counter = 60;
				return;
			case 131072:
				GfxUtil.setPaused(false);
				this.m_state = 3;
				this.counter = 60;
				break;
			}
			return;
		case 3:
			this.paintHeader(g);
			g.drawImage(this.animationImgs[2], this.width / 2 - 52,
					this.height / 2, 3);
			g.drawImage(this.animationImgs[0], this.width / 2, this.height / 2,
					3);
			g.drawImage(this.animationImgs[1], this.width / 2 + 50,
					this.height / 2, 3);
			// From 60, one step per paint reaches 65 after five paints, drawn on counters 61 to
			// 65.
			if (this.counter == 65) {
				this.m_state = 4;
			}
			break;
		case 4:
			// Pre-incremented, so the first paint here draws row 1; at 33, the row count, nothing
			// is drawn and state 5 starts at counter 100.
			this.step++;
			if (this.step >= this.animationFrames.length) {
				this.m_state = 5;
				this.counter = 100;
				return;
			}
			this.paintHeader(g);
			// Centres a 176-pixel-wide layout: at width 208, x is 16 and py is 0.
			int x = (this.width - 176) >> 1;
			int py = 0;
			if (this.width == 240) {
				py = 52;
			} else if (this.width == 320) {
				py = 12;
			}
			for (int i = 0; i < 3; i++) {
				if (this.animationFrames[this.step][i << 1] == -1) {
					continue;
				}
				int s = this.columnX[i];
				// Codes 3 and 4 fix the column whatever i is: the last row puts image 4 from
				// column 0 at x 140 + 16 = 156, y 100 + 2 = 102.
				if (this.animationFrames[this.step][i << 1] == 3) {
					s = this.columnX[0];
				} else if (this.animationFrames[this.step][i << 1] == 4) {
					s = this.columnX[2];
				}
				if (this.animationFrames[this.step][i << 1] == 5) {
					int l[] = { 0, -1, -1 };
					// Value 18 draws iconA, 15 draws image 5, -2 draws iconB, and 0 draws nothing
					// for the column.
					if (this.animationFrames[this.step][(i << 1) + 1] == this.tp2[0]) {
						g.drawImage(this.iconA, s + x + l[i], 73 + py,
								Graphics.TOP | Graphics.HCENTER);
					} else if (this.animationFrames[this.step][(i << 1) + 1] == this.tp2[1]) {
						g.drawImage(
								this.animationImgs[this.animationFrames[this.step][i << 1]],
								s + x, 100 + py, 3);
					} else if (this.animationFrames[this.step][(i << 1) + 1] == this.tp2[2]) {
						g.drawImage(this.iconB, s + x + l[i], 72 + py,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawImage(
							this.animationImgs[this.animationFrames[this.step][i << 1]],
							s
									+ x,
							(100 + py)
									+ this.animationFrames[this.step][(i << 1) + 1],
							3);
				}
			}
			break;
		case 5:
			// Counter rises twice per paint here, so from 100 it goes 102, 104, 106, 108 and hits
			// 110 on the fifth paint.
			this.counter++;
			if (this.counter == 110) {
				this.finished = true;
				// Drops every image and the player reference once finished; no later state draws
				// them.
				this.ste = null;
				this.titleImg = null;
				this.logoImg = null;
				this.bottomImg = null;
				this.iconA = null;
				this.iconB = null;
				this.headerImg = null;
				this.animationImgs = null;
			}
			break;
		}

	}
}
