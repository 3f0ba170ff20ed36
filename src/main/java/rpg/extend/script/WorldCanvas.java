/*
 * Game API for scripts on the world map. Each hook looks a sprite up by id in the GameScene2 and
 * acts on it, or forwards to the scene, the GameSave singleton, GameConfig or GameManager. Scene
 * positions and camera values are fixed point with 10 fraction bits, so getters shift right by 10
 * and spawn positions shift left. Most sprite lookups are used without a null check, so scripts
 * are expected to name sprites that exist.
 */
package rpg.extend.script;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import rpg.game.sprite.Sprite;
import rpg.extend.game.GameCharacter;
import rpg.extend.game.GameConfig;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.game.GameScene2;
import rpg.extend.game.Hero;

public final class WorldCanvas extends CanvasBase{
	private GameScene2 world;
	/**
	 * Buffer for the three battle ids; startBattle refills and hands the same array to the scene
	 * on every call.
	 */
	private int[] params = new int[3];

	public WorldCanvas(Graphics g, GameScene2 world){
		super(g);
		this.world = world;
	}

	public Sprite getSprite(int id){return this.world.getSprite(id);}

	public void removeSprite(int cmd, int p)
	{
		Sprite s = this.world.getSprite(cmd);
		// Mode 0 calls detach, and every other value calls release.
		switch(p){
			case 0:
				s.detach();
				break;
			default:
				s.release();
		}
	}

	public void setSpriteFlags(int sprite, int slot, int mirror)
	{
		// A nonzero mirror sets the top bit on top of the slot flags. An unknown sprite is ignored.
		int mask = 0!=mirror?Integer.MIN_VALUE:0;
		Sprite guy = this.world.getSprite(sprite);
		if(guy != null) guy.setFlags(slot|mask);
	}

	public void onFlash(int sprite, int centerX, int centerY)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.findPath(centerX, centerY);
	}

	public void refreshSprite(int sprite)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.refresh();
	}

	public void showDialog(int charId, String msg, int delay, int timeout){
		this.world.showDialog(charId, msg, delay, timeout);
	}

	// positions are stored in fixed point with 10 fraction bits
	public int getSpriteX(int sprite){
		Sprite guy = this.world.getSprite(sprite);
		return guy.posX>>10;
	}

	/**
	 * Uses the same 10-bit shift as getSpriteX, so a posY of 5120 gives 5.
	 */
	public int getSpriteY(int sprite){
		Sprite guy = this.world.getSprite(sprite);
		return guy.posY>>10;
	}

	public void setHero(int sprite)
	{
		Hero guy = (Hero)this.world.getSprite(sprite);
		this.world.onHeroChanged(guy);
	}

	public void pauseSprite(int sprite) {
		// Id 100 acts as a wildcard: every sprite of kind 0 or 1 in the scene is paused, and other
		// kinds are left alone.
		if(sprite==100){
			Hashtable ht = this.world.getSprites();
			for(Enumeration es = ht.elements(); es.hasMoreElements();){
				Sprite s = (Sprite)es.nextElement();
				switch(s.getKind()){
					case 1:
					case 0:
						s.setPaused(true);
				}
			}
		}
		else{
			Sprite guy = this.world.getSprite(sprite);
			guy.setPaused(true);
		}
	}

	public void resumeSprite(int sprite)
	{
		// Mirrors pauseSprite: id 100 unpauses every sprite of kind 0 or 1.
		if(sprite==100){
			Hashtable ht = this.world.getSprites();
			for(Enumeration es = ht.elements(); es.hasMoreElements();){
				Sprite s = (Sprite)es.nextElement();
				switch(s.getKind()){
				case 1:
				case 0:
					s.setPaused(false);
			}
		}
		}
		else {
			Sprite guy = this.world.getSprite(sprite);
			guy.setPaused(false);
		}
	}

	public void setSpriteTile(int sprite, int tileX, int tileY)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.setTile(tileX, tileY);
	}

	public void setSpriteVisible(int sprite, int show) {
		Sprite guy = this.world.getSprite(sprite);
		guy.setVisible(show==1);
	}

	public boolean collides(int sprite, int boxId){
		// Any exception during the lookups or the test gives false.
		try{
		Sprite guy = this.world.getSprite(sprite);
		Sprite box = this.world.getSprite(boxId);
		return guy.collidesWith(box);
		}catch(Exception ex){return false;}
	}

	public void onHold(int sprite, int posX, int posY)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.findPath(posX, posY);
	}

	public void onLift(int sprite, int ticks)
	{
		this.world.getSprite(sprite);
	}

	public void onDrag(int sprite, int posX, int posY)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.findPath(posX, posY);
	}

	public void spawnAnimation(int kind, int tileX, int tileY, int flags, int repeat)
	{
		Sprite guy = this.world.allocateSprite(kind, -1);
		// Tile coordinates become fixed-point pixels by shifting left 10 and then multiplying by
		// the tile size; e.g. tile 3 with tileWidth 16 gives 3*1024*16 = 49152, which is pixel 48.
		guy.placeAt((tileX<<10)*this.world.getMapData().tileWidth
				, (tileY<<10)*this.world.getMapData().tileHeight, flags);
		// A repeat of 0 sets looping; any other value is stored as the repeat count with looping
		// cleared.
		if(repeat==0){
			guy.looping = true;
		}
		else{
			guy.repeatCount=repeat;
			guy.looping = false;
		}
	}

	public void moveSpriteTo(int sprite, int tileX, int tileY, int steps)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.moveTo(tileX, tileY, steps);
	}

	public void placeSprite(int sprite, int tileX, int tileY, int flags)
	{
		Sprite guy = this.world.getSprite(sprite);
		guy.setTile(tileX, tileY);
		guy.setFlags(flags);
	}

	public boolean isPathDone(int sprite)
	{
		Sprite guy = this.world.getSprite(sprite);
		return guy.hasNoPath();
	}

	public void moveToSprite(int sprite, int targetSprite)
	{
		Sprite guy = this.world.getSprite(sprite);
		Sprite target = this.world.getSprite(targetSprite);
		// The target's raw fixed-point position is copied, so no shift is needed.
		guy.setPosition(target.posX, target.posY);
	}

	public boolean hasReachedTarget(int target){
		Sprite guy = this.world.getSprite(target);
		return guy.hasReachedTarget();
	}

	public void runSceneCommand(int modeId, int _tx, int _ty, int isAdd, int flag){
		// modeId picks the action and the meaning of the other arguments; e.g. in mode 1 _tx is a
		// gold price and _ty is the index to jump back to.
		switch(modeId){
		case 7:
			GameConfig.addEntry(_tx, _ty);
			break;
		case -1:
			this.world.setScreenEffect(_tx, _ty);
			break;
		case 0:
			if(_tx == 1){
				this.world.addDestination(_ty);
			}else this.world.openDestinationMenu();
			break;
		case 1:
			// If gold covers _tx it is spent and the units are refreshed; otherwise the sequence
			// restarts from index _ty. E.g. gold 50 against a price of 80 jumps back.
			if (GameSave.getInstance().getGold()>=_tx)
			{
				GameSave.getInstance().spendGold(_tx);
				this.world.refreshUnits();
			}
			else this.restartFrom(_ty);
			break;
		case 2:
			if(_ty==1){
				this.world.startShake(_tx);
			}else this.world.stopShake();
			break;
		case 6:
			Sprite s = this.world.getSprite(_tx);
			s.setEffect(_ty,isAdd);
			break;
		case 9:
			// A flag of 0 or less negates _ty before the walk, so _ty 3 with flag 0 walks by -3.
			if(flag<=0) _ty = -_ty;
			this.world.walkSprite(_tx, _ty, isAdd);
			break;
		}

		// This runs after the switch, whose cases are all below 10. Modes 10-19 load background
		// modeId%10 (mode 13 loads 3) and return, and modes 20 and up clear the background.
		if(modeId>9)
		{
			int bigType = modeId/10;
			if(bigType==1){
				this.world.loadBackground(modeId%10, _tx, _ty, isAdd, flag);return;
			}
			else{
				this.world.clearBackground();
			}
		}
	}

	public boolean healParty() {
		GameSave st = GameSave.getInstance();
		// When hasMultiHero is set, nothing is healed and false is returned. Otherwise null hero
		// slots are skipped and the rest get HP and MP filled.
		if(st.hasMultiHero()) return false;
		for(int i=0; i<st.getHeroes().length; ++i){
			if (st.getHero(i) == null) continue;
			st.getHero(i).fillHp();
			st.getHero(i).fillMp();
		}
		return true;
	}

	public void setPartyCommand(int page, int choiceId)
	{
		GameSave st = GameSave.getInstance();
		st.setPartyCommand(page, choiceId);
		this.world.tickEntries();
		// After the choice is recorded and entries ticked, page 0 choices 7, 10 and 102 open shop
		// 0, set screen effect 1, or send GameManager command 2.
		if(page==0&&choiceId==7)
			this.world.openShop(0);
		else if(page==0&&choiceId==10)
			this.world.setScreenEffect(1, 0);
		else if(page==0&&choiceId==102){
			GameManager.getInstance().handleCommand(2);
		}
	}

	public void showCountdown(String args){
		this.world.showCountdown(args);
	}

	public void changeParty(int pos, int heroId) {
		super.changeParty(pos, heroId);
		// Leaving (pos 0) also resets Hero.instanceCount to 0 after the base class has updated the
		// save.
		if(pos==0) Hero.instanceCount = 0;
	}

	public void give(int tag, int targetId, int amount){
		GameSave st = GameSave.getInstance();
		switch(tag){
		case 11:
			// Gold is given in hundreds, so a targetId of 3 adds 300. Unknown tags do nothing.
			st.addGold(targetId*100);
			break;
		case 6:
			st.addItems(targetId, amount);
			break;
		case 7:
			st.addKeyItems(targetId, amount);
			break;
		case 8:
			st.unlockItem(targetId);
			break;
		case 5:
			// For tag 5, amount is the hero index rather than a count. The hero learns skill
			// targetId, and its usable skills are recomputed.
			GameCharacter hero = st.getHero(amount);
			hero.learnSkill(targetId);
			hero.refreshUsableSkills();
			break;
		case 9:
			st.unlockSkill(targetId);
			break;
		}
	}

	public void take(int tag, int targetId, int amount){
		GameSave st = GameSave.getInstance();
		switch(tag){
		case 10:
			// The spend tag is 10 while the gain tag in give is 11. Gold is counted in hundreds
			// in both.
			st.spendGold(targetId*100);
			break;
		case 6:
			st.removeItems(targetId, amount);
			break;
		case 7:
			st.removeKeyItems(targetId, amount);
			break;
		case 8:
			st.lockItem(targetId);
			break;
		case 5:
			// As in give, amount selects the hero for tag 5.
			GameCharacter hero = st.getHero(amount);
			hero.forgetSkill(targetId);
			break;
		case 9:
			st.lockSkill(targetId);
			break;
		}
	}

	public void openTrade(int menuItem) {
		this.world.openTrade(menuItem);
		GameManager.clearFlags();
	}

	public boolean isFinished() {
		return this.world.isIdle();
	}

	public boolean isReady() {
		return this.world.isReady();
	}

	public int getProgress() {
		return this.world.getDefaultIndex();
	}

	public void changeMap(int map, int tileX, int tileY) {
		this.world.startMove(map, tileX, tileY);
	}

	/**
	 * Camera and view sizes are stored in fixed point and returned in whole units by dropping 10
	 * fraction bits.
	 */
	public int getCameraX(){return this.world.cameraX>>10;}

	public int getCameraY(){return this.world.cameraY>>10;}

	public int getViewWidth(){return this.world.viewWidth>>10;}

	public int getViewHeight(){return this.world.viewHeight>>10;}

	public void scrollCameraTo(int posX, int posY) {
		// Shift binds looser than minus, so this is ((pos<<4)-104)<<10; e.g. posX 10 gives
		// (160-104)<<10 = 57344.
		this.world.setTarget((posX<<4)-100-4<<10, (posY<<4)-100-4<<10);
	}

	public void clearCameraTarget(){
		this.world.clearTarget();
	}

	public boolean canSave(){return this.world.canSave();}

	public void startBattle(int id1, int id2, int id3, int startIndex, int mode) {
		this.params[0] = id1;
		this.params[1] = id2;
		this.params[2] = id3;
		// A mode of 1 or 3 sets replayable; only 3 also sets locked.
		boolean replayable = 1==mode || 3==mode;
		boolean locked = 3==mode;
		// The final argument is always passed as false from this hook.
		this.world.startScriptedBattle(this.params, startIndex, replayable, locked, false);
	}
}
