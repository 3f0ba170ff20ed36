/*
 * A stack of ints in a fixed array of four, with top at -1 when empty.
 */
package rpg.extend.game;

final class IntStack {
    private int[] values;
    private int top;

    public IntStack(int initialCapacity) {
        this.values = new int[4];
        this.top = -1;
    }

    public final int pop() {
        return this.values[this.top--];
    }

    public final void push(int value) {
        this.values[++this.top] = value;
    }

    public final void clear() {
        this.top = -1;
    }
}
