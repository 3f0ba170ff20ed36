package rpg.pathfinding;

import game.tile.TileMap;

/**
 * BFS-based pathfinder for grid maps.
 * Returns the found path as a sequence of (x,y) tile coordinates.
 * Implemented as a lazily created singleton.
 */
public final class PathFinder {

    // singleton instance
    private static PathFinder instance;

    /**
     * Search for a path between start (startX, startY) and end (endX, endY)
     * using BFS over the provided {@link TileMap}.
     */
    public final byte[][] findPath(int startX, int startY, int endX, int endY, TileMap map) {

        // A fresh queue for each call, so no search state carries over between calls.
        NodeQueue open = new NodeQueue();  // open list (FIFO queue)
        open.start(new PathNode(startX, startY, null));

        PathNode current;
        // BFS loop: pop nodes until we find the goal or queue is empty
        while ((current = open.peek()) != null) {
            // BFS reaches the goal first along a route with the fewest steps. If start equals end,
            // the result holds just that one point.
            if (current.matches(endX, endY)) {
                // goal found -> rebuild path by following parent links
                PathNode node = current;
                int len = 0;
                do {
                    len++;
                } while ((node = node.parent) != null);

                node = current;
                // Parent links run from goal to start, so filling backwards leaves out[0] as the
                // start and out[len-1] as the goal.
                byte[][] out = new byte[len][2];
                // fill from tail to head (reverse BFS order)
                for (int i = len - 1; i >= 0; i--) {
                    out[i][0] = node.x;
                    out[i][1] = node.y;
                    node = node.parent;
                }
                return out;
            }

            // expand current node's neighbors and continue
            current.expand(map, open);
            // Pop comes after expand because popping may close the level and copy pushed into
            // branches. pushed must already include this node's children.
            open.pop();
        }
        return null; // no path found
    }

    /** Access global singleton */
    public static final PathFinder getInstance() {
        if (instance == null) {
            instance = new PathFinder();
        }
        return instance;
    }

    /** Private constructor (singleton) */
    private PathFinder() {}
}
