package rpg.pathfinding;

import game.tile.TileMap;

/**
 * Node structure used during BFS path expansion.
 * Stores grid coordinates, a reference to the parent node (for path reconstruction),
 * and provides helper methods for expansion and comparison.
 */
public final class PathNode {

    /** Map coordinates (in tile units, compressed to 1 byte each) */
    public byte x, y;

    /** Reference to parent node (used to trace back path on success) */
    public PathNode parent;

    public PathNode(int x, int y, PathNode parent) {
        // Narrowed to byte, so coordinates outside -128..127 wrap.
        this.x = (byte) x;
        this.y = (byte) y;
        this.parent = parent;
    }

    /**
     * Check if this node matches the target coordinates.
     */
    public final boolean matches(int x, int y) {
        // Compares the stored bytes with ints, so a target outside -128..127 never matches.
        return this.x == x && this.y == y;
    }

    /**
     * Expand this node into its 4 neighbors (up, right, down, left).
     * Each walkable neighbor not already in the queue is pushed.
     */
    public final void expand(TileMap map, NodeQueue queue) {
        // iterate over 4 cardinal directions
        for (int dir = 0; dir < 4; dir++) {

            // compute candidate neighbor coordinates
            int nx = this.x + (dir == 1 ? 1 : (dir == 3 ? -1 : 0));
            // Directions: 0 is y-1, 1 is x+1, 2 is y+1, 3 is x-1.
            int ny = this.y + (dir == 0 ? -1 : (dir == 2 ? 1 : 0));

            // convert tile coordinates to pixel position
            int px = nx * map.tileWidth;
            int py = ny * map.tileHeight;

            // get walkability based on map cell type
            boolean walkable = false;
            switch (map.getCellType(px, py)) {
                // Only these cell types are walkable; any other value blocks the step.
                case -1:
                case 0:
                case 2: case 6: case 7:
                    walkable = true;
                    break;
            }

            // push new node only if walkable and point is not already queued
            if (walkable && !queue.containsPoint(nx, ny)) {
                // The new node's parent is this node; path rebuilding follows that link.
                queue.push(new PathNode(nx, ny, this));
            }
        }
    }
}
