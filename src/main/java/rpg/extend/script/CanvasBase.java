/*
 * Base of the game API that script interpreters call. Most game hooks are defaults meant for
 * subclasses to override, and some are abstract. The final methods draw through the Graphics given
 * at construction, load resources, or ask the SequenceManager to jump back. changeParty works
 * directly on the GameSave singleton.
 */
package rpg.extend.script;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resource.ResourceReader;
import rpg.game.sprite.Sprite;
import rpg.extend.game.GameSave;

public abstract class CanvasBase{
	private Graphics g;

	public final String readText(String path, int start) {
		try{
			byte[] bs = ResourceReader.readResourceBytes(path, start);
			// the first UTF-16 unit is skipped
			int charCount = bs.length/2-1;
			char[] cs = new char[charCount];
			// Each char is the big-endian pair at byte i*2 and is stored at i-1; e.g. 8 bytes give
			// 3 chars, from bytes 2-3, 4-5 and 6-7. A trailing odd byte is dropped by the integer
			// division.
			for(int i=1; i<bs.length/2; ++i){
				int u = ResourceReader.readIntBigEndian(bs, i<<1, 2);
				cs[i-1] = (char)u;
			}
			return new String(cs);
		}catch(IOException ex){ex.printStackTrace();}
		// A failed read prints the trace and returns null, so callers must handle null.
		return null;
	}

	public final Image loadImage(String name, int index){
		try{return ResourceReader.loadImage(name, index);}
		catch(IOException ex){ex.printStackTrace();}
		// As in readText, an IOException yields null rather than propagating.
		return null;
	}

	public final void restartFrom(int index){
		// rewindTo uses the manager's current queue, so this expects a sequence to be running.
		SequenceManager.getInstance().rewindTo(index);
	}

	/**
	 * This Graphics is the context that every drawing helper below uses.
	 */
	public CanvasBase(Graphics g){
		this.g = g;
	}

	/**
	 * Default hooks do nothing and return neutral results: null, 0, false for collides and
	 * healParty, and true for the done-style checks. A script waiting on them therefore proceeds
	 * at once unless a subclass overrides them.
	 */
	public Sprite getSprite(int id){return null;}

	public void placeSprite(int sprite, int tileX, int tileY, int flags)
	{}

	public boolean isPathDone(int spriteId) {return true;}

	public void spawnAnimation(int kind, int tileX, int tileY, int flags, int repeat)
	{}

	public void scrollCameraTo(int tileX, int tileY){}

	public void moveSpriteTo(int sprite, int tileX, int tileY, int steps)
	{}

	/**
	 * Subclasses must supply dialog display, progress, sprite flags, countdown text and readiness.
	 */
	public abstract void showDialog(int charId, String text, int delay, int timeout);

	public int getSpriteX(int sprite) {return 0;}

	public int getSpriteY(int sprite) {return 0;}

	public void pauseSprite(int sprite) {}

	public void runSceneCommand(int mode, int arg1, int arg2, int arg3, int arg4)
	{}

	public abstract int getProgress();

	public abstract void setSpriteFlags(int sprite, int slot, int mirror);

	public void give(int tag, int id, int amount)
	{}

	public abstract void showCountdown(String text);

	public void setSpriteVisible(int sprite, int visible) {}

	public void removeSprite(int sprite, int mode) {}

	public void onHold(int sprite, int x, int y) {}

	public void onLift(int sprite, int ticks) {}

	public void onDrag(int sprite, int x, int y) {}
	
	public void changeMap(int map, int tileX, int tileY){}

	public void onFlash(int sprite, int posX, int posY) {}

	public void resumeSprite(int sprite) {}

	public void refreshSprite(int sprite) {}

	public void moveToSprite(int sprite, int sourceSprite) {}

	public void take(int tag, int id, int amount) {}

	public int getCameraX(){return 0;}

	public int getCameraY(){return 0;}

	public int getViewWidth(){return 0;}

	public int getViewHeight(){return 0;}

	public boolean canSave(){return true;}

	public void setHero(int sprite) {}

	public boolean collides(int blocker, int target){return false;}

	public void setSpriteTile(int sprite, int tileX, int tileY) {}

	public void openTrade(int menuItem){}

	public void changeParty(int pos, int heroId)
	{
		GameSave st = GameSave.getInstance();
		// Any nonzero pos means join. The new member takes hero 0's current level and gets rage
		// 100, so hero 0 serves as the reference for the party.
		if (pos == 0) st.leaveParty(heroId);
		else{
			st.joinParty(heroId);
			st.getHero(heroId).setLevel(st.getHero(0).level);
			st.getHero(heroId).setRage(100);
		}
	}

	public boolean hasReachedTarget(int target){return true;}

	public void setPartyCommand(int page, int index){}

	public void clearCameraTarget() {}

	public abstract boolean isReady();

	public boolean healParty() {return false;}

	public boolean isFinished() {return true;}

	public void startBattle(int id1, int id2, int id3, int startIndex, int mode) {}

	/**
	 * These helpers forward straight to the stored Graphics, so they draw to its target within its
	 * current clip.
	 */
	public final void setDrawColor(int r, int g, int b){this.g.setColor(r, g, b);}

	public final void setClipArea(int x, int y, int width, int height){
		this.g.setClip(x, y, width, height);
	}

	public final void drawLineSegment(int x1, int y1, int x2, int y2){
		this.g.drawLine(x1, y1, x2, y2);
	}

	public final void drawFrame(int x, int y, int width, int height){
		this.g.drawRect(x, y, width, height);
	}

	public final void fillArea(int x, int y, int width, int height){
		this.g.fillRect(x, y, width, height);
	}

	public final void drawRoundBox(int x, int y, int width, int height, int arc1, int arc2){
		this.g.drawRoundRect(x, y, width, height, arc1, arc2);
	}

	public final void drawImageAt(Image img, int x, int y, int anchor){
		this.g.drawImage(img, x, y, anchor);
	}

	public final void drawTextAt(String text, int x, int y, int anchor){
		this.g.drawString(text, x, y, anchor);
	}
}
