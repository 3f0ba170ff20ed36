/*
 * Game-world sprite that keeps a fixed-point position, steps through an animation slot each tick
 * and moves in one of three ways: free velocity in update, a timed tween set by moveTo, or
 * tile-by-tile path following set by findPath and driven by updatePath. For paths, updatePath
 * picks the next target whenever arrive has set moving, and advance moves toward that target until
 * arrive snaps onto it. setFlags loads the slot's hit box and draw extents from the shared
 * Animation, mirrored by the high flag bits. paint culls by those extents, and the resolve methods
 * clip a proposed move in stepX/stepY against cells of the TileMap. attachTo must run before any
 * method that touches the grid or manager.
 */
package rpg.game.sprite;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import game.tile.TileMap;
import rpg.pathfinding.PathFinder;
import app.anim.AnimFrame;
import app.anim.Stage;

public class Sprite {

    /**
     * Set only by attachTo; the constructor leaves a sprite inactive.
     */
    public boolean active;
    private boolean paused;
    private boolean visible;
    /**
     * When true the slot animation wraps forever; when false advanceFrame counts down repeatCount
     * instead.
     */
    public boolean looping;
    /**
     * Number of full passes through the slot left when looping is false; it is decremented at the
     * end of each pass.
     */
    public int repeatCount;

    protected int kind;
    protected int flags;
    protected int frame;

    /**
     * Ticks into the current slot, passed to Animation.draw as the frame to show; it runs from 0
     * up to frameDelay - 1.
     */
    private int frameTime;
    /**
     * Frame count of the current slot, read from Animation.getSlotFrame by setFlags.
     */
    private short frameDelay;

    /**
     * Hit box edges in pixels relative to the position, copied from the Animation clip tables for
     * the current slot and negated and swapped when mirrored.
     */
    public int boxLeft;
    public int boxRight;
    public int boxTop;
    public int boxBottom;

    /**
     * Draw extents in pixels relative to the position, used only by paint to cull the sprite
     * against the 208-pixel view.
     */
    private int clipRight;
    private int clipLeft;
    private int clipBottom;
    private int clipTop;

    /**
     * Key the Stage uses to remove this sprite; values above 0xFFFFFFF make advanceFrame detach
     * the sprite once its repeats run out.
     */
    public int tag;
    // Positions and velocities are fixed point with 10 fractional bits.
    public int posX;
    public int posY;
    public int velX;
    public int velY;

    /**
     * Passed as the last argument of Animation.draw; it is element 5 of the definition's extra
     * array, or 0 when there is none.
     */
    private int tint;
    /**
     * 1 while a moveTo tween is running; arrive resets it to 0.
     */
    private int moveState;
    /**
     * Proposed move for this tick in fixed point, read and rewritten by the resolve methods when
     * the move would enter a blocking cell.
     */
    public int stepX;
    public int stepY;
    /**
     * Position recorded by applyDefinition and placeAt; nothing else here writes it.
     */
    public int startX;
    public int startY;

    private Animation animation;
    private TileMap grid;
    protected Stage manager;
    protected AnimFrame definition;

    /**
     * Set false by moveTo and true by arrive, so callers can poll for the end of a tween.
     */
    private boolean reachedTarget;
    /**
     * One-off axis-aligned offsets computed by findPath; updatePath uses targetDX first, then
     * targetDY, before it starts on the waypoints.
     */
    private int targetDX;
    private int targetDY;
    /**
     * Waypoints as [tileX, tileY] pairs from the PathFinder; entry 0 is the start tile. It stays
     * non-null until updatePath runs past the last entry.
     */
    private byte[][] path;
    private int pathIndex;
    /**
     * Signals updatePath that a new target must be chosen; findPath and arrive set it, and
     * updatePath clears it after choosing.
     */
    private boolean moving;
    private int targetX;
    private int targetY;

    /**
     * Single-element out parameter shared by scanSolid and scanEdge. Each scan overwrites it, so a
     * resolver must read it right after the scan that hit.
     */
    private int[] hitBuf = new int[1];
    /**
     * Slot of animation 110 drawn above the sprite, or -1 for none. Fields start at 0, so the
     * first paint with no setEffect takes effectTime to -1 and clears it.
     */
    private int effectId;
    private int effectFrame;
    private int effectFrames;
    private boolean effectDone;
    private int effectTime;

    /**
     * Leaves the sprite inactive, with no Stage or grid; attachTo must follow before the sprite
     * can be drawn or moved on the map.
     */
    public Sprite(int id, Animation animation) {
        this.kind = id;
        this.animation = animation;
        this.active = false;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Resets state, puts the sprite at the definition's pixel offset converted to fixed point,
     * builds flags from the definition's kind plus the two mirror bits, and loads that slot. It
     * always returns true.
     */
    public boolean applyDefinition(AnimFrame def) {
        this.definition = def;
        this.reset();
        this.posX = def.getOffsetX() << 0xa;
        this.posY = def.getOffsetY() << 0xa;
        this.startX = this.posX;
        this.startY = this.posY;
        int newFlags = def.getKind();
        // Definition flag three maps to bit 31 (horizontal mirror) and flag four to bit 30
        // (vertical mirror), the bits setFlags reads.
        if(def.isFlagThree()) newFlags |= 0x80000000;
        if(def.isFlagFour()) newFlags |= 0x40000000;
        if(def.getExtra() != null) this.tint = def.getExtra()[5];
        else this.tint = 0;
        // This runs after reset, which forces visible to true, so the definition's condition check
        // decides the final visibility.
        this.visible = def.conditionsMet();
        this.setFlags(newFlags);
        return true;
    }

    /**
     * Stops velocity and restores the defaults for pausing, visibility and looping; position and
     * animation slot are untouched.
     */
    public final void reset() {
        this.paused = true;
        this.visible = true;
        this.velY = 0;
        this.velX = 0;
        this.looping = true;
    }

    public void placeAt(int x, int y, int newFlags) {
        this.posX = x;
        this.posY = y;
        this.startX = x;
        this.startY = y;
        this.setFlags(newFlags);
    }

    /**
     * Also fires the onFinish hook, which subclasses may override.
     */
    public void setPaused(boolean state) {
        this.paused = state;
        this.onFinish();
    }

    /**
     * Returns this so creation and attachment can be chained; the grid is taken from the Stage's
     * map, so the tile methods need this call first.
     */
    public Sprite attachTo(Stage manager, int tag) {
        this.tag = tag;
        this.active = true;
        this.manager = manager;
        this.grid = manager.mapData;
        return this;
    }

    /**
     * The Stage's active list is invalidated because visibility changes which sprites it should
     * hold; manager must already be set by attachTo.
     */
    public final void setVisible(boolean state) {
        this.visible = state;
        this.manager.invalidateActiveList();
    }

    /**
     * Both detach and release drop the definition and ask the Stage to remove the sprite by its
     * tag, through different Stage methods.
     */
    public void detach() {
        this.definition = null;
        this.manager.removeSprite(this.tag);
    }

    public void release() {
        this.definition = null;
        this.manager.removeSpriteById(this.tag);
    }

    // Bit 31 mirrors the sprite horizontally, bit 30 vertically; the low 16 bits select the slot.
    public final void setFlags(int newFlags) {
        // Slot example: flags 0x80000003 selects slot 3 mirrored horizontally.
        this.flags = newFlags;
        int slot = newFlags & 0xFFFF;
        // Mirroring negates and swaps each pair so the left value stays at most the right: clipX1
        // = -4, clipY1 = 10 gives boxLeft = -10, boxRight = 4.
        if((this.flags & 0x80000000) == 0){
            if(this.animation.hasClips){
                this.boxLeft = this.animation.clipX1[slot];
                this.boxRight = this.animation.clipY1[slot];
            }
            if(this.animation.hasAltClips) this.clipRight = this.animation.altX1[slot];
            if(this.animation.hasAltClips) this.clipLeft = this.animation.altY1[slot];
        } else {
            if(this.animation.hasClips){
                this.boxLeft = -this.animation.clipY1[slot];
                this.boxRight = -this.animation.clipX1[slot];
            }
            if(this.animation.hasAltClips) this.clipRight = -this.animation.altY1[slot];
            if(this.animation.hasAltClips) this.clipLeft = -this.animation.altX1[slot];
        }
        // Bit 30 handles the vertical pair the same way, using the X2/Y2 tables.
        if((this.flags & 0x40000000) == 0){
            if(this.animation.hasClips){
                this.boxTop = this.animation.clipX2[slot];
                this.boxBottom = this.animation.clipY2[slot];
            }
            if(this.animation.hasAltClips) this.clipBottom = this.animation.altX2[slot];
            if(this.animation.hasAltClips) this.clipTop = this.animation.altY2[slot];
        } else {
            if(this.animation.hasClips){
                this.boxTop = -this.animation.clipY2[slot];
                this.boxBottom = -this.animation.clipX2[slot];
            }
            if(this.animation.hasAltClips) this.clipBottom = -this.animation.altY2[slot];
            if(this.animation.hasAltClips) this.clipTop = -this.animation.altX2[slot];
        }
        // A new slot always restarts at frame 0.
        this.frameDelay = this.animation.getSlotFrame(slot);
        this.frameTime = 0;
        this.frame = slot;
    }

    /**
     * Called once per tick. Example with looping false, repeatCount 2 and frameDelay 3: frameTime
     * goes 1, 2, 3, repeatCount drops to 1 and frameTime restarts; after 1, 2, 3 again repeatCount
     * hits 0 and frameTime stays at 2.
     */
    public final void advanceFrame() {
        this.frameTime++;
        if(this.frameTime >= this.frameDelay) {
            if(this.looping) {
                this.frameTime = 0;
            } else {
                this.repeatCount--;
                if(this.repeatCount > 0) {
                    this.frameTime = 0;
                } else {
                    // Stepping back to frameDelay - 1 holds the last frame; each later call goes
                    // up to frameDelay and back again.
                    this.frameTime--;
                    if(this.tag > 0xfffffff) {
                        this.detach();
                    }
                }
            }
        }
    }

    /**
     * Free motion happens only when advance returns true, that is when neither a path nor a tween
     * is driving the sprite, so velocity is never applied twice in one tick.
     */
    public void update() {
        if(this.advance()){
            this.advanceFrame();
            this.posX += this.velX;
            this.posY += this.velY;
        }
    }

    public void onTick() {
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Chooses the next movement target when moving is set, then reports the direction of travel
     * through onStop. It returns true only when no path exists and the sprite is paused.
     */
    public final boolean updatePath(){
        boolean consumed = false;
        if(this.path != null) {
            consumed = true;
            if(this.moving) {
                // The pending offsets from findPath come first, one axis at a time, so the sprite
                // first lines up with the next tile centre along X and then along Y.
                if(this.targetDX != 0 || this.targetDY != 0) {
                    if(this.targetDX != 0) {
                        this.targetX = this.posX + this.targetDX;
                        this.targetY = this.posY;
                        this.targetDX = 0;
                    } else if(this.targetDY != 0) {
                        this.targetX = this.posX;
                        this.targetY = this.posY + this.targetDY;
                        this.targetDY = 0;
                    }
                } else if(this.pathIndex >= this.path.length) {
                    this.onFinish();
                    this.path = null;
                } else {
                    TileMap grid = this.grid;
                    // Target is the pixel centre of the waypoint tile: with tileWidth 16 and tile
                    // column 2, 8 + 32 = 40 pixels, then shifted to fixed point.
                    int tileX = (grid.tileWidth >> 1) + this.path[this.pathIndex][0] * grid.tileWidth;
                    int tileY = (grid.tileHeight >> 1) + this.path[this.pathIndex][1] * grid.tileHeight;
                    this.targetX = tileX << 0xa;
                    this.targetY = tileY << 0xa;
                    this.pathIndex++;
                }
                // Cleared so the target is kept until arrive sets moving again.
                this.moving = false;
                // Direction codes go to onStop with X checked before Y; 0x80000005 is 5 with bit
                // 31 set, the same bit setFlags treats as a horizontal mirror.
                if(this.posX > this.targetX) {
                    this.onStop(0x80000005);
                } else if(this.posX < this.targetX) {
                    this.onStop(5);
                } else if(this.posY > this.targetY) {
                    this.onStop(4);
                } else if(this.posY < this.targetY) {
                    this.onStop(3);
                } else {
                    this.onFinish();
                }
            }
        }
        return !consumed && this.paused;
    }

    /**
     * Moves the sprite for one tick along a path or a moveTo tween and returns true when neither
     * applies, which tells update to use free velocity. A path takes precedence over a tween.
     */
    public final boolean advance() {
        boolean consumed = false;
        if(this.path != null) {
            consumed = true;
            this.advanceFrame();
            this.posX += this.velX;
            this.posY += this.velY;
            // The result is ignored here: once the path target is reached, arrive sets moving and
            // updatePath picks the next one.
            this.arrive();
        }
        // Tween mode from moveTo: velocity is dropped to zero once arrive snaps onto the target.
        if(!consumed && this.moveState == 1) {
            consumed = true;
            this.advanceFrame();
            this.posX += this.velX;
            this.posY += this.velY;
            if(this.arrive()) {
                this.velX = 0;
                this.velY = 0;
            }
        }
        return !consumed;
    }

    /**
     * Converts fixed point to screen pixels and draws only when the whole draw extent lies within
     * 0..208 on both axes. Any overlay effect is drawn 35 pixels above the sprite and ticks only
     * on frames where the sprite is drawn.
     */
    public void paint(Graphics g, int camX, int camY, int offset) {
        int screenX = (this.posX >> 0xa) - camX + offset;
        int screenY = (this.posY >> 0xa) - camY + offset;
        // Example: screenX 5 with clipLeft -8 gives -3, so the sprite is skipped.
        if(screenX + this.clipLeft < 0 || screenX + this.clipRight > 208) {
            return;
        }
        if(screenY + this.clipTop < 0 || screenY + this.clipBottom > 208) {
            return;
        }
        this.animation.draw(g, screenX, screenY, this.flags, this.frameTime, this.tint);
        // effectTime counts painted frames; once it goes below zero the effect is cleared, and it
        // is not drawn on that frame.
        if(this.effectId != -1) {
            this.effectTime--;
            if(this.effectTime < 0) {
                this.effectId = -1;
                return;
            }

            if(this.effectFrame >= this.effectFrames) {
                this.effectFrame = 0;
            }

            // effectId is passed where draw takes flags, so it selects a slot of animation 110
            // with no mirroring.
            Animation.getAnimation(110).draw(g, screenX, screenY - 35, this.effectId, this.effectFrame, 0);
            this.effectFrame++;
        }
    }

    /**
     * Repaints the map layers in a box 20 pixels either side of the sprite, from 56 pixels above
     * to 4 below, unless there is no grid or the kind is 52.
     */
    public final void paintBounds(Graphics g){
        if(this.grid != null && this.kind != 52) {
            int x = this.posX >> 0xa;
            int y = this.posY >> 0xa;
            this.grid.paintLayers(g, x - 20, y - 56, x + 20, y + 4);
        }
    }

    /**
     * The arguments are a pixel rectangle with exclusive comparisons, so rectangles that only
     * share an edge do not overlap; a zero-width or zero-height box on either side never overlaps.
     */
    public final boolean overlaps(int x1, int y1, int x2, int y2){
        if(this.boxLeft == this.boxRight || this.boxTop == this.boxBottom || x1 == x2 || y1 == y2) {
            return false;
        }
        int l1 = (this.posX >> 0xa) + this.boxLeft;
        int r1 = (this.posX >> 0xa) + this.boxRight;
        int t1 = (this.posY >> 0xa) + this.boxTop;
        int b1 = (this.posY >> 0xa) + this.boxBottom;
        return r1 > x1 && l1 < x2 && b1 > y1 && t1 < y2;
    }

    /**
     * Builds this sprite's box in world pixels and lets the other sprite test against its own box,
     * with the same exclusive-edge rule.
     */
    public final boolean collidesWith(Sprite other){
        int l1 = this.boxLeft;
        int r1 = this.boxRight;
        int t1 = this.boxTop;
        int b1 = this.boxBottom;
        if(l1 == r1 || t1 == b1) {
            return false;
        }
        l1 += this.posX >> 0xa;
        r1 += this.posX >> 0xa;
        t1 += this.posY >> 0xa;
        b1 += this.posY >> 0xa;
        return other.overlaps(l1, t1, r1, b1);
    }

    /**
     * width must be in the same fixed-point units as posX; the result is the fixed-point left edge
     * of a span centred on the sprite.
     */
    public final int getLeftEdge(int width) {
        return this.posX - (width >> 1);
    }

    public final int getTopEdge(int height) {
        return this.posY - (height >> 1);
    }

    /**
     * Java division truncates toward zero, so pixels -1 to -15 with tileWidth 16 still give tile
     * 0.
     */
    public final int getTileX() {
        return (this.posX >> 0xa) / this.grid.tileWidth;
    }

    public final int getTileY() {
        return (this.posY >> 0xa) / this.grid.tileHeight;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    protected void onStop(int state) {}

    public final void refresh() {
        this.onFinish();
    }

    protected void onFinish() {
    }

    /**
     * Starts a tween to the top-left corner of tile (x, y), unlike setTile, which centres. steps
     * must be non-zero; truncated velocity is corrected by arrive, which snaps onto the target.
     */
    public final void moveTo(int x, int y, int steps) {
        this.reachedTarget = false;
        this.moveState = 1;
        // Example: tileWidth 16 and x = 3 give (3 << 10) * 16 = 49152, that is pixel 48.
        this.targetX = (x << 0xa) * this.grid.tileWidth;
        this.targetY = (y << 0xa) * this.grid.tileHeight;
        // Example: from posX 0 over 4 steps, velX = 49152 / 4 = 12288, which is 12 pixels per
        // tick.
        this.velY = (this.targetY - this.posY) / steps;
        this.velX = (this.targetX - this.posX) / steps;
    }

    /**
     * Example: tileWidth 16 and tileX 2 give centre 8 + 32 = 40 pixels, stored as 40960.
     */
    public final void setTile(int tileX, int tileY) {
        TileMap grid = this.grid;
        int centerX = (grid.tileWidth >> 1) + tileX * grid.tileWidth;
        int centerY = (grid.tileHeight >> 1) + tileY * grid.tileHeight;
        this.posX = centerX << 0xa;
        this.posY = centerY << 0xa;
    }

    public final byte[][] getPath() {
        return this.path;
    }

    public final boolean hasNoPath() {
        return this.path == null;
    }

    /**
     * Asks the shared PathFinder for a tile route from the sprite's current tile to (x, y), then
     * arms updatePath to start following it on its next call.
     */
    public final void findPath(int x, int y) {
        PathFinder finder = PathFinder.getInstance();
        TileMap map = this.grid;
        int startX = (this.posX >> 0xa) / map.tileWidth;
        int startY = (this.posY >> 0xa) / map.tileHeight;
        this.path = finder.findPath(startX, startY, x, y, map);
        try {
            // With at least two waypoints, the offsets to the centre of the second tile are
            // measured from the current pixel position, on each axis only where the tile changes.
            // Example: pixel x 20 with next tile column 2 and tileWidth 16 gives targetDX = 40 -
            // 20 = 20 pixels.
            if(this.path.length >= 2) {
                TileMap tiles = this.grid;
                int nx = this.posX >> 0xa;
                int ny = this.posY >> 0xa;
                int startTileX = (tiles.tileWidth >> 1) + this.path[0][0] * tiles.tileWidth;
                int startTileY = (tiles.tileHeight >> 1) + this.path[0][1] * tiles.tileHeight;
                int nextTileX = (tiles.tileWidth >> 1) + this.path[1][0] * tiles.tileWidth;
                int nextTileY = (tiles.tileHeight >> 1) + this.path[1][1] * tiles.tileHeight;
                if(startTileX < nextTileX) {
                    this.targetDX = nextTileX - nx;
                }
                else if(startTileX > nextTileX) {
                    this.targetDX = nextTileX - nx;
                }
                else {
                    this.targetDX = 0;
                }

                if(startTileY < nextTileY) {
                    this.targetDY = nextTileY - ny;
                }
                else if(startTileY > nextTileY) {
                    this.targetDY = nextTileY - ny;
                }
                else {
                    this.targetDY = 0;
                }

                // The offsets are computed in pixels and only now converted to fixed point.
                this.targetDX <<= 0xA;
                this.targetDY <<= 0xA;
            }
        }
        catch(Exception e) {
            // An exception here, such as from a null path, is printed, and the method still goes
            // on to arm movement below.
            e.printStackTrace();
        }
        // Making the current position the target and setting moving lets the first updatePath call
        // choose the real target at once.
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.moving = true;
        // Index 1 skips entry 0, which is the start tile.
        this.pathIndex = 1;
     }

    public final boolean hasReachedTarget(){
        return this.reachedTarget;
    }

    /**
     * Checks whether the sprite has reached or passed its target along the first non-zero velocity
     * axis, X before Y. If it has, or if both velocities are zero, it snaps onto the target, ends
     * any tween and flags that a new target is needed.
     */
    private final boolean arrive(){
        if(this.velX > 0) {
            if(this.posX < this.targetX) {
                return false;
            }
        }
        else if(this.velX < 0) {
            if(this.posX > this.targetX) {
                return false;
            }
        }
        else if(this.velY > 0) {
            if(this.posY < this.targetY) {
                return false;
            }
        }
        else if(this.velY < 0 && this.posY > this.targetY) {
            return false;
        }

        // Snapping absorbs overshoot and integer-division drift from moveTo, so positions end
        // exactly on tile coordinates.
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.moveState = 0;
        this.moving = true;
        this.reachedTarget = true;
        return true;
    }

    protected Sprite(){
    }

    /**
     * Kinds 70 and 73 give 1; every other kind gives 0.
     */
    public int getCategory(){
        return this.kind == 70 || this.kind == 73 ? 1 : 0;
    }

    /**
     * Unlike overlaps, the edges are inclusive, so boxes that only touch count as touching the
     * Stage's hero. A box that is all zeros, or a hero box of zero width or height, never touches.
     */
    public final boolean isTouchingTarget(){
        if(this.boxLeft == 0 && this.boxRight == 0 && this.boxTop == 0 && this.boxBottom == 0) {
            return false;
        }

        Sprite target = this.manager.getHero();
        int heroLeft = (target.posX >> 0xa) + target.boxLeft;
        int heroRight = (target.posX >> 0xa) + target.boxRight;
        int heroTop = (target.posY >> 0xa) + target.boxTop;
        int heroBottom = (target.posY >> 0xa) + target.boxBottom;
        if(heroLeft == heroRight || heroTop == heroBottom) {
            return false;
        }

        int left = (this.posX >> 0xa) + this.boxLeft;
        int right = (this.posX >> 0xa) + this.boxRight;
        int top = (this.posY >> 0xa) + this.boxTop;
        int bottom = (this.posY >> 0xa) + this.boxBottom;
        return right >= heroLeft && left <= heroRight && bottom >= heroTop && top <= heroBottom;
    }

    /**
     * Java division truncates toward zero, so negative pixels take one off the quotient: with
     * tileWidth 16, -5 gives 0 - 1 = -1.
     */
    private int floorTileX(int pixel) {
        int tile = pixel / this.grid.tileWidth;
        return pixel < 0 ? tile - 1 : tile;
    }

    /**
     * Tile holding the last pixel before an exclusive right edge: pixel 32 with tileWidth 16 gives
     * 31 / 16 = 1, so an edge on a boundary stays in the left tile.
     */
    private int ceilTileX(int pixel) {
        return (pixel - 1) / this.grid.tileWidth;
    }

    /**
     * No negative adjustment here, unlike floorTileX.
     */
    private int floorTileY(int pixel) {
        return pixel / this.grid.tileHeight;
    }

    private int ceilTileY(int pixel) {
        return (pixel - 1) / this.grid.tileHeight;
    }

    /**
     * Cell types 1 and 30 block movement in scanSolid.
     */
    private boolean isWallType(int type){
        return type == 1 || type == 30;
    }

    private boolean isEdgeLeft(int type){
        return type == 9;
    }

    private boolean isEdgeRight(int type){
        return type == 10;
    }

    private boolean isEdgeBottom(int type){
        return type == 12;
    }

    private boolean isEdgeTop(int type){
        return type == 11;
    }

    /**
     * Walks cells from start to end inclusive by one step along a single axis, in pixel
     * coordinates, and reports the first cell of type 9, 10, 11 or 12 through output[0].
     * Horizontal scans skip type 9 when restrictA is 2 and type 10 when it is 1. Vertical scans
     * accept all four types. Some types report the coordinate minus 8, depending on scan
     * direction.
     */
    private boolean scanEdge(int startX, int startY, int endX, int endY, int stepX, int stepY, int[] output, int restrictA, int restrictB){
        TileMap grid = this.grid;
        int x = startX;
        int y = startY;
        if(stepX != 0) {
            if(stepX < 0) {
                while(x >= endX) {
                    int type = grid.getCellType(x, startY);
                    if(this.isEdgeLeft(type)) {
                        if(restrictA != 2) {
                            output[0] = x;
                            return true;
                        }
                    }

                    if(this.isEdgeRight(type)) {
                        if(restrictA != 1) {
                            output[0] = x;
                            return true;
                        }
                    }

                    if(this.isEdgeBottom(type)) {
                        output[0] = x;
                        return true;
                    }

                    if(this.isEdgeTop(type)) {
                        output[0] = x - 8;
                        return true;
                    }

                    x += stepX;
                }

                return false;
            }

            while(x <= endX) {
                int type = grid.getCellType(x, startY);
                if(this.isEdgeLeft(type)) {
                    if(restrictA != 2) {
                        output[0] = x;
                        return true;
                    }
                }

                if(this.isEdgeRight(type)) {
                    if(restrictA != 1) {
                        output[0] = x;
                        return true;
                    }
                }

                if(this.isEdgeBottom(type)) {
                    output[0] = x - 8;
                    return true;
                }

                if(this.isEdgeTop(type)) {
                    output[0] = x;
                    return true;
                }

                x += stepX;
            }

            return false;
        }

        // Vertical scans: upward, type 9 reports y - 8; downward, type 10 does.
        if(stepY < 0) {
            while(y >= endY) {
                int type = grid.getCellType(startX, y);
                if(this.isEdgeLeft(type)) {
                    output[0] = y - 8;
                    return true;
                }

                if(this.isEdgeRight(type)) {
                    output[0] = y;
                    return true;
                }

                if(this.isEdgeBottom(type)) {
                    output[0] = y;
                    return true;
                }

                if(this.isEdgeTop(type)) {
                    output[0] = y;
                    return true;
                }

                y += stepY;
            }

            return false;
        }

        while(y <= endY) {
            int type = grid.getCellType(startX, y);
            if(this.isEdgeLeft(type)) {
                output[0] = y;
                return true;
            }

            if(this.isEdgeRight(type)) {
                output[0] = y - 8;
                return true;
            }

            if(this.isEdgeBottom(type)) {
                output[0] = y;
                return true;
            }

            if(this.isEdgeTop(type)) {
                output[0] = y;
                return true;
            }

            y += stepY;
        }

        return false;
    }

    /**
     * Only acts when stepX is negative. It first scans each row the box spans for wall cells
     * between the current and proposed left edge, then for edge cells. On a hit it zeroes velX,
     * rewrites stepX to stop short, and may nudge stepY to slide around a corner. Returns true
     * when the move was blocked.
     */
    public boolean resolveLeft() {
        int left = this.boxLeft;
        int bottom = this.boxBottom;
        int top = this.boxTop;
        if(this.stepX < 0) {
            TileMap map = this.grid;
            int tileW = map.tileWidth;
            int tileH = map.tileHeight;
            // colRight is the tile holding the current left edge and colLeft the tile the edge
            // would enter; the scan runs right to left between them.
            int colRight = this.floorTileX((this.posX >> 0xa) + left) * tileW;
            int colLeft = this.floorTileX((this.stepX + this.posX >> 0xa) + left) * tileW;
            int rowTop = this.floorTileY((this.posY >> 0xa) + top) * tileH;
            int rowBottom = this.ceilTileY((this.posY >> 0xa) + bottom) * tileH;
            int y = rowTop;
            int x = colRight;
            while(y <= rowBottom) {
                if(this.scanSolid(x, y, colLeft, y, -tileW, 0, this.hitBuf)) {
                    this.velX = 0;
                    // Places the new left edge one pixel right of the wall tile: hit 32, tileW 16
                    // and boxLeft -6 give pixel position 48 + 7 = 55, so the left edge is 49.
                    this.stepX = ((this.hitBuf[0] + tileW) << 0xa) - (this.posX + ((this.boxLeft - 1) << 0xa));
                    // Corner slide: when not moving up and both the cell below the bottom row and
                    // the row beneath along the path are free, a half-tile step down lets the
                    // sprite slip past the corner; the same test upward follows.
                    if(this.velY >= 0 && !this.scanSolid(colRight, rowBottom, colRight, rowBottom + tileH, 0, tileH, this.hitBuf) && !this.scanSolid(colRight - tileW, rowBottom + tileH, colLeft - tileW, rowBottom + tileH, 0, -tileW, this.hitBuf)) {
                        this.stepY = (tileH / 2) << 0xa;
                        return true;
                    }

                    if(this.velY <= 0 && !this.scanSolid(colRight, rowTop, colRight, rowTop - tileH, 0, -tileH, this.hitBuf) && !this.scanSolid(colRight - tileW, rowTop - tileH, colLeft - tileW, rowTop - tileH, 0, -tileW, this.hitBuf)) {
                        this.stepY = (-tileH / 2) << 0xa;
                        return true;
                    }

                    return true;
                }

                y += tileH;
            }

            // Edge cells are checked only if no wall was found. On the top and bottom rows, the
            // restriction depends on whether the proposed box edge is within 8 pixels of that row;
            // middle rows accept both types.
            y = rowTop;
            x = colRight;
            int adjust;
            while(y <= rowBottom) {
                adjust = -1;
                if(y == rowTop) {
                    adjust = (this.stepY + this.posY >> 0xa) + this.boxTop - y <= 8 ? 1 : 2;
                }
                else if(y == rowBottom) {
                    adjust = y - ((this.stepY + this.posY >> 0xa) + this.boxBottom) > 8 ? 1 : 2;
                }

                if(this.scanEdge(x, y, colLeft, y, -tileW, 0, this.hitBuf, adjust, 0)) {
                    this.velX = 0;
                    this.stepX = ((this.hitBuf[0] + tileW) << 0xa) - (this.posX + ((this.boxLeft - 1) << 0xa));
                    return true;
                }

                y += tileH;
            }

            return false;
        }

        return false;
    }

    /**
     * Mirror of resolveLeft for a positive stepX. The slide checks go downward first, nudging half
     * a tile down only when velY is not negative and both cells below are free, otherwise half a
     * tile up under the matching test.
     */
    public boolean resolveRight() {
        int right = this.boxRight;
        int top = this.boxTop;
        int bottom = this.boxBottom;
        if(this.stepX <= 0) {
            return false;
        }

        TileMap map = this.grid;
        int tileW = map.tileWidth;
        int tileH = map.tileHeight;
        int colStart = this.ceilTileX((this.posX >> 0xa) + right) * tileW;
        int colEnd = this.ceilTileX((this.stepX + this.posX >> 0xa) + right) * tileW;
        int rowTop = this.floorTileY((this.posY >> 0xa) + top) * tileH;
        int rowBottom = this.ceilTileY((this.posY >> 0xa) + bottom) * tileH;
        int y = rowTop;
        while(y <= rowBottom) {
            if(this.scanSolid(colStart, y, colEnd, y, tileW, 0, this.hitBuf)) {
                this.velX = 0;
                // Places the new right edge one pixel left of the wall cell's x: pixel position +
                // boxRight = hit - 1.
                this.stepX = (this.hitBuf[0] << 0xa) - (this.posX + ((this.boxRight + 1) << 0xa));
                if(this.velY < 0 || this.scanSolid(colStart, rowBottom, colStart, rowBottom + tileH, 0, tileH, this.hitBuf) || this.scanSolid(colStart + tileW, rowBottom + tileH, colEnd + tileW, rowBottom + tileH, 0, tileW, this.hitBuf)) {
                    if(this.velY > 0 || this.scanSolid(colStart, rowTop, colStart, rowTop - tileH, 0, -tileH, this.hitBuf) || this.scanSolid(colStart + tileW, rowTop - tileH, colEnd + tileW, rowTop - tileH, 0, tileW, this.hitBuf)) {
                        return true;
                    }

                    this.stepY = (-tileH / 2) << 0xa;
                    return true;
                }

                this.stepY = (tileH / 2) << 0xa;
                return true;
            }

            y += tileH;
        }

        // Edge-cell pass, reached only when no wall blocked the move.
        y = rowTop;
        while(y <= rowBottom) {
            int adjust = -1;
            if(y == rowTop) {
                adjust = (this.stepY + this.posY >> 0xa) + top - y <= 8 ? 1 : 2;
            }
            else if(y == rowBottom) {
                adjust = y - ((this.stepY + this.posY >> 0xa) + bottom) > 8 ? 1 : 2;
            }

            if(this.scanEdge(colStart, y, colEnd, y, tileW, 0, this.hitBuf, adjust, 0)) {
                this.velX = 0;
                this.stepX = (this.hitBuf[0] << 0xa) - (this.posX + ((this.boxRight + 1) << 0xa));
                return true;
            }

            y += tileH;
        }

        return false;
    }

    /**
     * Same scheme as resolveLeft on the vertical axis for a negative stepY: scan each column the
     * box spans upward for walls, then for edge cells, and on a wall hit try a half-tile sideways
     * slide, left first.
     */
    public final boolean resolveUp() {
        int top = this.boxTop;
        int left = this.boxLeft;
        int right = this.boxRight;
        if(this.stepY >= 0) {
            return false;
        }

        TileMap map = this.grid;
        int tileW = map.tileWidth;
        int tileH = map.tileHeight;
        int rowStart = this.floorTileY((this.posY >> 0xa) + top) * tileH;
        int rowEnd = this.floorTileY((this.stepY + this.posY >> 0xa) + top) * tileH;
        int colLeft = this.floorTileX((this.posX >> 0xa) + left) * tileW;
        int colRight = this.ceilTileX((this.posX >> 0xa) + right) * tileW;
        int x = colLeft;
        while(x <= colRight) {
            if(this.scanSolid(x, rowStart, x, rowEnd, 0, -tileH, this.hitBuf)) {
                this.velY = 0;
                // New top edge sits one pixel below the wall tile: pixel position + boxTop = hit +
                // tileH + 1.
                this.stepY = ((this.hitBuf[0] + tileH) << 0xa) - (this.posY + (this.boxTop - 1 << 0xa));
                // hitBuf was already read above, so these slide scans may overwrite it.
                if(this.velX <= 0 && !this.scanSolid(colLeft, rowStart, colLeft - tileW, rowStart, -tileW, 0, this.hitBuf) && !this.scanSolid(colLeft - tileW, rowStart - tileH, colLeft - tileW, rowEnd - tileH, 0, -tileH, this.hitBuf)) {
                    this.stepX = (-tileW / 2) << 0xa;
                    return true;
                }

                if(this.velX >= 0 && !this.scanSolid(colRight, rowStart, colRight + tileW, rowEnd, tileW, 0, this.hitBuf) && !this.scanSolid(colRight + tileW, rowStart - tileH, colRight + tileW, rowEnd - tileH, 0, -tileH, this.hitBuf)) {
                    this.stepX = (tileW / 2) << 0xa;
                    return true;
                }

                return true;
            }

            x += tileW;
        }
        // Edge-cell pass: only the corner columns get a restriction value, chosen by whether the
        // proposed box edge is within 8 pixels of the column.
        x = colLeft;
        while(x <= colRight) {
            int adjust = -1;
            if(x == colLeft) {
                adjust = (this.stepX + this.posX >> 0xa) + left - x <= 8 ? 3 : 4;
            }
            else if(x == colRight) {
                adjust = x - ((this.stepX + this.posX >> 0xa) + right) > 8 ? 3 : 4;
            }

            if(this.scanEdge(x, rowStart, x, rowEnd, 0, -tileH, this.hitBuf, adjust, 0)) {
                this.velY = 0;
                this.stepY = ((this.hitBuf[0] + tileH) << 0xa) - (this.posY + (this.boxTop - 1 << 0xa));
                return true;
            }

            x += tileW;
        }

        return false;
    }

    /**
     * Downward counterpart of resolveUp for a positive stepY, scanning from the row below the
     * box's bottom edge to the row it would reach.
     */
    public boolean resolveDown() {
        int left = this.boxLeft;
        int right = this.boxRight;
        int bottom = this.boxBottom;
        if(this.stepY <= 0) {
            return false;
        }

        TileMap map = this.grid;
        int tileW = map.tileWidth;
        int tileH = map.tileHeight;
        int rowStart = this.ceilTileY((this.posY >> 0xa) + bottom) * tileH;
        int rowEnd = this.ceilTileY((this.stepY + this.posY >> 0xa) + bottom) * tileH;
        int colLeft = this.floorTileX((this.posX >> 0xa) + left) * tileW;
        int colRight = this.ceilTileX((this.posX >> 0xa) + right) * tileW;
        int x = colLeft;
        while(x <= colRight) {
            if(this.scanSolid(x, rowStart, x, rowEnd, 0, tileH, this.hitBuf)) {
                this.velY = 0;
                // New bottom edge sits one pixel above the wall cell: pixel position + boxBottom =
                // hit - 1.
                this.stepY = (this.hitBuf[0] << 0xa) - (this.posY + ((this.boxBottom + 1) << 0xa));
                // Corner slide: half a tile left if free on the left, otherwise half a tile right
                // if free on the right; without either, only the vertical stop applies.
                if(this.velX <= 0 && !this.scanSolid(colLeft, rowStart, colLeft - tileW, rowStart, -tileW, 0, this.hitBuf) && !this.scanSolid(colLeft - tileW, rowStart + tileH, colLeft - tileW, rowEnd + tileH, 0, tileH, this.hitBuf)) {
                    this.stepX = (-tileW / 2) << 0xa;
                    return true;
                }

                if(this.velX >= 0 && !this.scanSolid(colRight, rowStart, colRight + tileW, rowStart, tileW, 0, this.hitBuf) && !this.scanSolid(colRight + tileW, rowStart + tileH, colRight + tileW, rowEnd + tileH, 0, tileH, this.hitBuf)) {
                    this.stepX = (tileW / 2) << 0xa;
                    return true;
                }

                return true;
            }

            x += tileW;
        }

        x = colLeft;
        while(x <= colRight) {
            int adjust = -1;
            if(x == colLeft) {
                adjust = (this.stepX + this.posX >> 0xa) + left - x <= 8 ? 3 : 4;
            }
            else if(x == colRight) {
                adjust = x - ((this.stepX + this.posX >> 0xa) + right) > 8 ? 3 : 4;
            }

            if(this.scanEdge(x, rowStart, x, rowEnd, 0, tileH, this.hitBuf, adjust, 0)) {
                this.velY = 0;
                this.stepY = (this.hitBuf[0] << 0xa) - (this.posY + ((this.boxBottom + 1) << 0xa));
                return true;
            }

            x += tileW;
        }

        return false;
    }

    /**
     * Walks cells from start to end inclusive by one step along a single axis and writes the first
     * wall cell's coordinate on that axis to output[0]. If the end lies behind the start in the
     * step direction, nothing is scanned and the result is false.
     */
    private boolean scanSolid(int startX, int startY, int endX, int endY, int stepX, int stepY, int[] output){
        TileMap grid = this.grid;
        int x = startX;
        int y = startY;
        if(stepX != 0) {
            if(stepX < 0) {
                while(x >= endX) {
                    if(this.isWallType(grid.getCellType(x, startY))) {
                        output[0] = x;
                        return true;
                    }

                    x += stepX;
                }

                return false;
            }

            while(x <= endX) {
                if(this.isWallType(grid.getCellType(x, startY))) {
                    output[0] = x;
                    return true;
                }

                x += stepX;
            }

            return false;
        }

        if(stepY < 0) {
            while(y >= endY) {
                if(this.isWallType(grid.getCellType(startX, y))) {
                    output[0] = y;
                    return true;
                }

                y += stepY;
            }

            return false;
        }

        while(y <= endY) {
            if(this.isWallType(grid.getCellType(startX, y))) {
                output[0] = y;
                return true;
            }

            y += stepY;
        }

        return false;
    }

    public final int getFlags() {
        return this.flags;
    }

    /**
     * Starts an overlay of animation 110 in slot id, shown for the given number of painted frames.
     */
    public final void setEffect(int id, int time) {
        this.effectId = id;
        this.effectTime = time;
        // The slot's frame count sets where paint wraps effectFrame back to 0.
        this.effectFrames = Animation.getAnimation(110).getSlotFrame(this.effectId);
        this.effectDone = false;
    }
}
