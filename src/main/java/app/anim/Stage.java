package app.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.animation.Animation;
import app.resource.ResourceReader;
import game.tile.TileMap;
import rpg.game.sprite.Sprite;
import rpg.extend.game.EnemyActor;
import rpg.extend.game.GameManager;
import rpg.extend.game.Hero;
import rpg.extend.game.Mover;
import rpg.extend.game.ScriptedMover;
import rpg.pathfinding.Callback;

/**
 * Represents a playable map/level.
 * Handles:
 *  - Tile map loading and camera scrolling.
 *  - Animation entries and their triggers (cell-based events).
 *  - Sprite allocation, registration, updating, and cleanup.
 *  - Shake/center effects.
 */
public class Stage implements Callback {

    /** Shared input stream used for reading resources during load */
    public static DataInputStream stream = null;

    /** Load counter */
    public static int loadedCount = 0;

    /** Hashtable for dynamic sprites keyed by ID string */
    private static Hashtable sprites = new Hashtable(60);

    // sprite and animation management
    private int nextSpriteId = 0x0FFFFFFF;    // last issued dynamic sprite ID
    /**
     * Indexed by sprite kind; each row is a fixed pool built in createSprites.
     */
    public Sprite[][] spriteGrid;             // sprites organized by kind and pool index
    /**
     * Holds at most 60 sprites; collectActiveSprites rebuilds it from the sprites table.
     */
    public Sprite[] activeSprites;            // array of active sprites (for iteration)
    public int activeCount;                   // number of active sprites

    /**
     * 40 slots, so one cell change can queue at most 40 new IDs.
     */
    private int[] pendingIds;                 // IDs to allocate on a cell change
    private int[][] animEntries;              // animation entries (kind and pool size)
    private int cellTotal;                    // total number of map cells

    // cell/pool tracking
    public int cellWidth, cellHeight;         // size of map cells
    public int currentCell;                   // current camera cell index
    /**
     * One row per map cell in row-major order; null for a cell with no entries.
     */
    private int[][] cellInitIds;              // trigger entry IDs per cell
    /**
     * Each row must be sorted ascending for the merge walk in updateCamera.
     */
    public int[][] cellSpriteIds;             // sprite IDs per cell
    private int animCount = 0;                // number of stored animation entries

    // character state
    public int focusId = -1;                  // currently focused object ID
    public int phase;                         // current scene phase

    // global ID list read with the cell tables
    public static int globalEventCount;
    public static int[] globalEventIds;

    // core stage data
    public GameManager gameManager;          // game manager reference
    public TileMap mapData;                   // tile map data

    public Hero hero;                              // main character
    public int cameraX, cameraY;                          // current camera position (fixed-point)
    /**
     * 10 fractional bits: 0x34000 is 208 pixels, the same 208 used in clampCamera.
     */
    public int viewWidth = 0x34000, viewHeight = 0x34000; // viewport size (fixed-point)

    // camera movement
    private int scrollDx, scrollDy;           // camera scroll
    private int targetX, targetY;    // camera target
    private boolean hasTarget;               // whether target is active

    // screen shake
    private int shakeTimer;                   // shake counter
    private int shakeAmount;                  // intensity of shake
    public int shakeOffset;                   // current shake offset

    // background
    protected boolean backgroundShown;     // whether background effect is active
    protected Image background;       // background image
    protected int bgX, bgY, bgZ, bgW;  // drawing offsets and width

    // event trigger entries
    private boolean activeListValid;  // true while the active sprite list is current
    /**
     * Must be sorted ascending by getId, since findEntry binary-searches on it.
     */
    public AnimFrame[] entries;           // trigger record array

    public Stage() {
        spriteGrid = new Sprite[300][];
        animEntries = new int[300][2];
        pendingIds = new int[40];
        activeSprites = new Sprite[60];
    }

    // ---------------------------------------------- background effects

    /**
     * Loads the background image.
     */
    public final void loadBackground(int imageIndex, int x, int y, int z, int width) {
        try {
            background = ResourceReader.loadImage("/res/image.bin", imageIndex);
        } catch (Exception ex) {}
        bgX = x; bgY = y; bgZ = z; bgW = width;
        backgroundShown = true;
    }

    /**
     * Disables and clears the background image.
     */
    public final void clearBackground() {
        backgroundShown = false;
        background = null;
    }

    /**
     * Checks for triggered events in the current cell and invokes callback if triggered.
     */
    public void updateCellSprites() {
        if (cellInitIds[currentCell] == null) return; // no events in this cell
        int[] events = cellInitIds[currentCell];
        int len = events.length;
        for (int i = 0; i < len; i++) {
            // Every listed ID must exist in entries; a missing one makes the next line throw.
            AnimFrame ae = findEntry(events[i]);
            if (ae.isEnabled()) {
                short[] bounds = ae.getBounds();
                if (hero.overlaps(bounds[0], bounds[2], bounds[1], bounds[3])) {
                    onEntryReady(ae); // callback for triggered entry
                }
            }
        }
    }

    /**
     * Handles camera movement and tile/pool loading for the lead actor.
     */
    public final void updateCamera() {
        if (hero == null) return;

        int mapWidth = mapData.getPixelWidth();     // map width
        int mapHeight = mapData.getPixelHeight(); // map height
        int leftEdge;           // calculated target X
        int topEdge;            // calculated target Y

        if (hasTarget) {
            leftEdge = targetX;
            topEdge = targetY;
        } else {
            leftEdge = hero.getLeftEdge(viewWidth);
            topEdge = hero.getTopEdge(viewHeight);
        }

        scrollDy = 0;
        scrollDx = 0;

        // horizontal scrolling with speed clamp
        if (cameraX < leftEdge) {
            // More than 0xA000 (40 pixels) from the target, the camera moves 40 pixels this
            // update; closer than that, it snaps to the target.
            if (leftEdge - cameraX > 0xA000) scrollDx = 0xA000;
            else cameraX = leftEdge;
        } else if (cameraX > leftEdge) {
            if (cameraX - leftEdge > 0xA000) scrollDx = -0xA000;
            else cameraX = leftEdge;
        }

        // vertical scrolling with speed clamp
        if (cameraY < topEdge) {
            if (topEdge - cameraY > 0xA000) scrollDy = 0xA000;
            else cameraY = topEdge;
        } else if (cameraY > topEdge) {
            if (cameraY - topEdge > 0xA000) scrollDy = -0xA000;
            else cameraY = topEdge;
        }

        cameraX += scrollDx;
        cameraY += scrollDy;

        // clamp camera to map bounds
        clampCamera(mapWidth, mapHeight);

        // Drop the 10 fractional bits to get whole pixels.
        int cameraXi = cameraX >> 10; // integer X
        int cameraYi = cameraY >> 10; // integer Y

        // update tile offset
        mapData.setOffset(cameraXi, cameraYi);

        // Row-major cell index. Example: a map 640 wide with 160-pixel cells has 4 cells per row;
        // the camera at (200, 350) with 160-high cells is in cell 2*4+1 = 9.
        int cellIndex = cameraYi / cellHeight * (mapData.getPixelWidth() / cellWidth)
                      + cameraXi / cellWidth;

        if (cellIndex != currentCell) {
            // --- cell transition: remove old pool, add new pool ---
            int oi = 0; // old index
            int ni = 0; // new index
            int pi = 0; // pending
            try {
                // Merge walk over two sorted lists. IDs only in the old cell are detached, IDs
                // only in the new cell are queued, and shared IDs are left alone.
                while (cellSpriteIds[currentCell] != null &&
                       cellSpriteIds[cellIndex] != null &&
                       oi < cellSpriteIds[currentCell].length &&
                       ni < cellSpriteIds[cellIndex].length) {

                    int oldId = cellSpriteIds[currentCell][oi];
                    int newId = cellSpriteIds[cellIndex][ni];

                    if (oldId < newId) {
                        detachSprite(oldId); oi++;
                    } else if (oldId > newId) {
                        pendingIds[pi++] = cellSpriteIds[cellIndex][ni++];
                    } else {
                        oi++; ni++;
                    }
                }
            } catch (java.lang.Exception ex) {
                ex.printStackTrace();
            }

            // detach remaining old sprites
            while (cellSpriteIds[currentCell] != null &&
                   oi < cellSpriteIds[currentCell].length) {
                detachSprite(cellSpriteIds[currentCell][oi]);
                oi++;
            }

            // queue remaining new IDs
            while (cellSpriteIds[cellIndex] != null &&
                   ni < cellSpriteIds[cellIndex].length) {
                if (cellSpriteIds[cellIndex][ni] != 0) {
                    pendingIds[pi++] = cellSpriteIds[cellIndex][ni];
                }
                ni++;
            }

            // allocate sprites for pending IDs
            for (int i = 0; i < pi; i++) {
                allocateSprite(-1, pendingIds[i]);
            }

            // Updated last so the loops above still read the old cell's row.
            currentCell = cellIndex;
        }
    }

    /**
     * Allocates a sprite from the pool and registers it.
     */
    public final Sprite allocateSprite(int kind, int id) {
        AnimFrame ae = null;
        Sprite[][] grid = spriteGrid;
        // A negative kind means the kind is taken from the entry's mode.
        if (kind < 0) {
            ae = findEntry(id);
            if (ae == null) return null;
            kind = ae.getMode();
        }
        try {
            Sprite[] pool = grid[kind];
            int len = pool.length;
            int pi;
            // Takes the first inactive sprite in the pool; a full pool returns null.
            for (pi = 0; pi < len && (pool[pi]).active; pi++) {}
            if (pi < len) {
                Sprite sp = pool[pi];
                if (id < 0) {
                    // -1 asks for a dynamic sprite with a fresh ID; any other negative ID is
                    // refused.
                    if (id != -1) return null;
                    // The first dynamic ID is 0x10000000. IDs at or above 0x0FFFFFFF are treated
                    // as dynamic in removeSprite and getSprite.
                    int nid = ++nextSpriteId;
                    sp.attachTo(this, nid);
                    sp.reset();
                    registerSprite(sp, nid);
                } else if ((ae = findEntry(id)) != null && ae.isEnabled()) {
                    // Disabled so the same entry cannot be allocated twice; removeSprite enables
                    // it again.
                    ae.disable();
                    sp.attachTo(this, id);
                    sp.applyDefinition(ae);
                    registerSprite(sp, id);
                } else {
                    return null;
                }
                return sp;
            }
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Hook for triggered entries; empty by default.
     */
    public void onEntryReady(AnimFrame entry) {}

    /**
     * Sets a camera target position manually.
     */
    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        hasTarget = true;
    }

    /**
     * Clears the fixed camera target.
     */
    public final void clearTarget() {
        hasTarget = false;
    }

    /**
     * Centers the camera on a given sprite.
     */
    public final void centerOn(Sprite s, int mapWidth, int mapHeight) {
        hasTarget = false;
        cameraX = s.getLeftEdge(viewWidth);
        cameraY = s.getTopEdge(viewHeight);
        scrollDy = 0;
        scrollDx = 0;
        clampCamera(mapWidth, mapHeight);
    }

    /**
     * Clamps the current camera position to map boundaries.
     */
    private void clampCamera(int mapWidth, int mapHeight) {
        int px = cameraX >> 10;
        int py = cameraY >> 10;

        // The largest left edge is mapWidth - 209; a map 640 wide gives 0..431. Applying max after
        // min pins a map narrower than 209 to 0.
        px = Math.max(Math.min(px, mapWidth - 208 - 1), 0);
        py = Math.max(Math.min(py, mapHeight - 208 - 1), 0);

        cameraX = px << 10;
        cameraY = py << 10;
    }

    /**
     * Starts a screen shake effect with given amount.
     */
    public final void startShake(int amount) {
        shakeTimer = 0;
        shakeAmount = amount;
    }

    /**
     * Stops the screen shake effect immediately.
     */
    public final void stopShake() {
        shakeTimer = -1;
        shakeOffset = 0;
    }

    /**
     * Updates the shake offset per frame.
     */
    public final void updateShake() {
        // Reset before the counter can overflow; -1 means no shake.
        if (shakeTimer >= 0x3FFFFFFF) shakeTimer = -1;
        if (shakeTimer >= 0) {
            // The offset flips sign on every update.
            if ((shakeTimer & 1) == 0) {
                shakeOffset = shakeAmount;
            } else {
                shakeOffset = -shakeAmount;
            }
            shakeTimer++;
        }
    }

    /**
     * Releases all resources used by this level.
     * Clears references to sprites, map, tables, and helps GC.
     */
    public final void dispose() {
        // Release the map before dropping the reference.
        mapData.release();
        Animation.releaseCache();
        mapData = null;

        // clear all sprite tables
        sprites.clear();
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        activeSprites = null;

        for (int i = 0; i < spriteGrid.length; i++) {
            if (spriteGrid[i] != null) {
                for (int j = 0; j < spriteGrid[i].length; j++) {
                    spriteGrid[i][j] = null;
                }
                spriteGrid[i] = null;
            }
        }

        for (int i = 0; i < cellInitIds.length; i++) {
            cellInitIds[i] = null;
        }
        cellInitIds = null;

        for (int i = 0; i < cellSpriteIds.length; i++) {
            cellSpriteIds[i] = null;
        }
        cellSpriteIds = null;

        globalEventIds = null;

        // release animation cache again
        Animation.releaseCache();
    }

    /**
     * Returns the ID of the currently focused object.
     */
    public final int getFocusId() {
        return focusId;
    }

    /**
     * Returns the main hero sprite.
     */
    public final Hero getHero() {
        return hero;
    }

    /**
     * Returns the main hero sprite.
     */
    public final Hero getLeadActor() {
        return hero;
    }

    /**
     * Returns the map width in pixels.
     */
    public final int getMapWidth() {
        return mapData.getPixelWidth();
    }

    /**
     * Returns the map height in pixels.
     */
    public final int getMapHeight() {
        return mapData.getPixelHeight();
    }

    /**
     * Returns the map data (TileMap object).
     */
    public final TileMap getMapData() {
        return mapData;
    }

    /**
     * Resets the tile map's clipping state.
     */
    public final void refreshMap() {
        mapData.resetClip();
    }

    /**
     * Hook receiving a hero; empty by default.
     */
    public void onHeroChanged(Hero newHero) {}

    /**
     * Resets the internal sprite ID counter to its initial value.
     * Used internally for maintaining unique sprite identifiers.
     */
    public final void resetIdCounter() {
        nextSpriteId = 0x0FFFFFFF;
    }

    // ---------------------------------------------- dynamic sprite management

    /**
     * Registers a sprite into the global stage sprite table.
     */
    private void registerSprite(Sprite s, int id) {
        // activeListValid is true while activeSprites is current. Setting it false makes the next
        // collectActiveSprites rebuild the list.
        activeListValid = false;
        // sprites is static, so registrations are shared by all Stage instances until dispose
        // clears them.
        sprites.put(String.valueOf(id), s);
    }

    /**
     * Marks the active sprite list for rebuilding.
     */
    public final void invalidateActiveList() {
        activeListValid = false;
    }

    /**
     * Returns all registered sprites as a Hashtable.
     */
    public final Hashtable getSprites() {
        return sprites;
    }

    /**
     * Updates all active sprites (called every frame).
     */
    public final void updateSprites() {
        // While the background is shown, no sprite is updated or ticked.
        if (backgroundShown) return; // skip while the background is shown
        collectActiveSprites();
        Sprite[] st = activeSprites;
        int count = activeCount;
        for (int i = 0; i < count; i++) {
            st[i].update();  // internal state update
            st[i].onTick();  // per-frame behavior
        }
    }

    /**
     * Builds the active sprite list from the sprite hashtable.
     * Only visible sprites are included.
     */
    public final void collectActiveSprites() {
        if (activeListValid) return; // list is still current
        activeListValid = true;
        Sprite[] out = activeSprites;
        int count = 0;
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            Sprite s = (Sprite) e.nextElement();
            // More than 60 visible sprites would overrun activeSprites.
            if (s.isVisible()) out[count++] = s;
        }
        activeCount = count;
    }

    /**
     * Soft-removes a sprite from active display tracking.
     * Marks the corresponding entry as available again (if not temporary ID).
     */
    public final void removeSprite(int id) {
        activeListValid = false;
        Sprite s = (Sprite) sprites.remove(String.valueOf(id));
        if (s != null) s.active = false;
        // Only static IDs have an entry to enable again; dynamic IDs have none.
        if (!(id >= 0x0FFFFFFF)) {
            AnimFrame ae = findEntry(id);
            ae.enable();
        }
    }

    /**
     * Hard-removes a sprite from the active sprite table.
     */
    public final void removeSpriteById(int id) {
        activeListValid = false;
        Sprite s = (Sprite) sprites.remove(String.valueOf(id));
        if (s != null) s.active = false;
    }

    /**
     * Retrieves a sprite by ID.
     * - Static IDs are looked up directly.
     * - Temporary IDs (>= 0x0FFFFFFF) are matched by kind.
     */
    public final Sprite getSprite(int id) {
        if (id >= 0x0FFFFFFF) {
            // For dynamic-range IDs the offset is a kind: 0x0FFFFFFF + 5 returns some visible
            // sprite of kind 5, in Hashtable order, which is unspecified.
            int kind = id - 0x0FFFFFFF;
            for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
                Sprite s = (Sprite) e.nextElement();
                if (s.isVisible() && s.getKind() == kind) return s;
            }
            return null;
        }
        return (Sprite) sprites.get(String.valueOf(id));
    }

    /**
     * Returns the currently active sprite array.
     */
    public final Sprite[] getActiveSprites(int[] out) {
        // Slots from activeCount onward may still hold sprites from earlier lists.
        out[0] = activeCount;
        return activeSprites;
    }

    /**
     * Detaches the sprite registered under the given ID, if any.
     */
    private void detachSprite(int id) {
        Sprite s = (Sprite) sprites.get(String.valueOf(id));
        // Detached but left in the sprites table.
        if (s != null) s.detach();
    }

    /**
     * Checks whether the stage is ready for use.
     */
    public boolean isReady() {
        return true;
    }

    // ---------------------------------------------- level loading

    // header
    public final void readHeader() throws IOException {
        // Reads must follow the file order: readHeader, then readCells, then readEntries, which
        // closes the stream.
        cellWidth = stream.readShort();
        cellHeight = stream.readShort();
        // Skips a string and one byte.
        stream.readUTF(); stream.read();

        // skipped byte
        stream.readByte();

        // map index (file "/res/m<id>.tlmbin")
        byte mapId = stream.readByte();
        // For example, mapId 3 opens "/res/m3.tlmbin".
        DataInputStream ds = ResourceReader.openResource("/res/m" + mapId + ".tlmbin", -1);
        mapData.read(ds);
        ds.close();
    }

    // animation cell blocks
    public final void readCells() throws IOException {

        // animation definitions (count-prefixed)
        animCount = stream.read();
        for (int i = 0; i < animCount; i++) {
            // Read signed, then shifted back to 0..255; byte -3 becomes 253.
            animEntries[i][0] = stream.readByte();
            if (animEntries[i][0] < 0) animEntries[i][0] += 256;
            byte a = stream.readByte();
            // The pool size is the sum of two signed bytes.
            animEntries[i][1] = stream.readByte() + a;
        }

        activeSprites = new Sprite[60];
        // Must use the same row-major layout as the cell index in updateCamera.
        cellTotal = mapData.getPixelHeight() / cellHeight * (mapData.getPixelWidth() / cellWidth);
        cellInitIds = new int[cellTotal][];

        // load trigger entry IDs for each cell
        for (int i = 0; i < cellTotal; i++) {
            // Signed count, so a cell holds 1..127 trigger IDs. The sprite table below uses an
            // unsigned count.
            byte n = stream.readByte();
            if (n > 0) {
                cellInitIds[i] = new int[n];
                for (int j = 0; j < n; j++) cellInitIds[i][j] = stream.readInt();
            }
        }

        // load global ID list
        globalEventCount = stream.readByte();
        globalEventIds = new int[globalEventCount];
        for (int i = 0; i < globalEventCount; i++) {
            globalEventIds[i] = stream.readInt();
        }

        // load sprite IDs for each cell (used for cell transitions)
        cellSpriteIds = new int[cellTotal][];
        for (int i = 0; i < cellTotal; i++) {
            // Unsigned count, 0..255 IDs per cell.
            int n = stream.read();
            if (n > 0) {
                cellSpriteIds[i] = new int[n];
                for (int j = 0; j < n; j++) cellSpriteIds[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Reads the main trigger/event entry table and closes the shared stream.
     */
    public final void readEntries() throws IOException {
        DataInputStream stream = Stage.stream;
        try {
            // Signed length, so at most 127 entries.
            byte len = Stage.stream.readByte();
            entries = new AnimFrame[len];
            for (int i = 0; i < len; i++) {
                entries[i] = AnimFrame.read(stream);
            }
        } catch (java.lang.Exception e) {}
        // The shared stream is closed and cleared here, so this must be the last read.
        Stage.stream.close();
        Stage.stream = null;
    }

    /**
     * Initializes the sprite pools for all animation IDs.
     */
    public final void createSprites() {
        for (int i = 0; i < animCount; i++) {
            Animation.load("/res/ani.bin", animEntries[i][0], 2);
            int a = animEntries[i][0];
            int b = animEntries[i][1];
            int index = a < 0 ? a + 256 : a;

            // allocate spritegrid pool if needed
            if (spriteGrid[index] == null) {
                // The first definition of a kind sets its pool size; later definitions of the same
                // kind only reload the animation.
                spriteGrid[index] = new Sprite[b];
                for (int j = 0; j < b; j++) {
                    Sprite[] sub = spriteGrid[index];
                    Animation anim = Animation.getAnimation(index);
                    Sprite s;
                    // The pool class depends on kind; any kind not listed gets Mover.
                    switch (index) {
                        case 0:
                            s = new Hero(index, anim);
                            break;
                        case 115: case 116:
                            s = new ScriptedMover(index, anim);
                            break;
                        case 109:
                            s = new EnemyActor(index, anim);
                            break;
                        default:
                            s = new Mover(index, anim);
                            break;
                    }
                    sub[j] = s;
                }
            }
        }
    }

    /**
     * Finds an entry by its ID using binary search.
     */
    private AnimFrame findEntry(int id) {
        // Returns null when the ID is absent; entries must be sorted ascending by getId.
        AnimFrame[] te = entries;
        int low = 0;
        int high = te.length - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            int midId = te[mid].getId();
            if (midId == id) return te[mid];
            if (midId < id) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return null;
    }

    /**
     * Calls markDirty on every entry.
     */
    public final void tickEntries() {
        for (AnimFrame te : entries) {
            te.markDirty();
        }
    }

    @Override
    public void run() {}
}
