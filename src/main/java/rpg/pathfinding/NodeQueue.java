package rpg.pathfinding;

/**
 * A circular queue specialized for BFS pathfinding.
 * Implements a segmented ring buffer that handles wrap-around logic
 * and dynamically resizes when overflow conditions are detected.
 *
 * The queue supports:
 * - Push operations for adding discovered nodes (used during BFS expansion).
 * - Pop operations for processing nodes in FIFO order (breadth-first traversal).
 *
 * Segment pointers (markHead, markTail) and branch counters (branches, pushed)
 * help distinguish groups of pushed nodes so that recently queued nodes
 * are not queued again.
 */
public final class NodeQueue {

    /**
     * Starts with 100 slots; push adds 50 more whenever the write index catches up with markHead.
     */
    private PathNode[] nodes = new PathNode[100]; // underlying queue storage

    private int head, tail;          // main read/write indices
    /**
     * markHead is where the previous BFS level starts and markTail where the level being popped
     * starts; slots before markHead may be overwritten.
     */
    private int markHead, markTail;  // segment markers for BFS depth levels
    /**
     * branches counts nodes left in the level being popped; pushed counts nodes queued so far for
     * the next level.
     */
    private int branches, pushed;    // counters for branch expansions

    /**
     * Checks if any node in the queue matches the given coordinates.
     * Traverses backwards from the tail, respecting segment boundaries.
     *
     * @param x target x-coordinate
     * @param y target y-coordinate
     * @return true if a node with matching coordinates exists
     */
    public final boolean containsPoint(int x, int y) {
        // Scans from tail back to markHead, covering the previous, current and next levels. On a
        // 4-connected grid a neighbour can only be in one of those levels, so older nodes need no
        // check.
        PathNode[] nodes = this.nodes;
        int i = this.tail;
        do {
            // wrap index backwards
            if (--i < 0) {
                i = nodes.length - 1;
            }
            // compare coordinates
            if (nodes[i].matches(x, y)) {
                return true;
            }
            // stop at the segment marker
        } while (i != this.markHead);
        return false;
    }

    /**
     * Peeks at the front node of the queue without removing it.
     *
     * @return the head node, or null if empty
     */
    public final PathNode peek() {
        if (this.head == this.tail) {
            return null;
        }
        return this.nodes[this.head];
    }

    /**
     * Pops the front node of the queue.
     * Advances the head index, decrements branch counter,
     * and rotates segment markers when a branch level is fully processed.
     */
    public final void pop() {
        // advance head
        if (++this.head == this.nodes.length) {
            this.head = 0;
        }

        // decrement branch counter
        if (--this.branches == 0) {
            // rotate segment markers: markHead <- markTail, markTail <- head
            this.markHead = this.markTail;
            this.markTail = this.head;
            this.branches = this.pushed;
            this.pushed = 0;
        }
    }

    /**
     * Initializes the queue with a starting node.
     * Resets segment markers and pushes the start node.
     */
    public final void start(PathNode start) {
        this.markHead = 0;
        this.markTail = 0;
        this.pushed = 0;
        this.branches = 1;
        // Assumes a fresh queue with tail at 0; the start node alone forms the first level.
        this.nodes[this.tail++] = start;
    }

    /**
     * Pushes a new node to the end of the queue.
     * Automatically resizes if the buffer overflows,
     * re-linearizing nodes to contiguous memory layout.
     */
    public final void push(PathNode node) {
        // resize buffer if used capacity hits the mark boundary
        if (this.tail == this.markHead) {
            // Tail reaching markHead means every slot holds a live node. Unrolling from markHead
            // puts the oldest live node at index 0. Example: length 100, markHead 30, head 45:
            // old[30..99] goes to 0..69 and old[0..29] to 70..99, head becomes 15 and tail 100.
            PathNode[] old = this.nodes;
            int oldLen = old.length;

            // allocate a larger buffer
            this.nodes = new PathNode[oldLen + 50];

            // copy wrapped parts into a contiguous array
            System.arraycopy(old, this.markHead, this.nodes, 0, oldLen - this.markHead);
            System.arraycopy(old, 0, this.nodes, oldLen - this.markHead, this.markHead);

            // adjust indices relative to new buffer start
            this.head -= this.markHead;
            if (this.head < 0) {
                this.head += oldLen;
            }

            this.markTail -= this.markHead;
            if (this.markTail < 0) {
                this.markTail += oldLen;
            }

            this.tail = oldLen;
            this.markHead = 0;
        }

        // increment branch count for this level
        this.pushed++;

        // insert node into queue
        this.nodes[this.tail++] = node;
        // Wrap the write index so the buffer stays a ring.
        if (this.tail == this.nodes.length) {
            this.tail = 0;
        }
    }
}
