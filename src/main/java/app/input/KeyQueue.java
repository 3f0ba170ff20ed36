/*
 * Keeps a three-slot ring of translated key bits plus the most recently pressed key, shared as a
 * singleton between input sources.
 */
package app.input;

public final class KeyQueue
{
  private static KeyQueue instance;
  private int head;
  private int tail;
  private int capacity = 3;

  private int[] buffer;
  private int currentKey;

  public static KeyQueue getInstance()
  {
    if (instance == null)
      instance = new KeyQueue();
    return instance;
  }

  private KeyQueue()
  {
    this.capacity = 3;
    this.tail = (this.head = 0);
    this.buffer = new int[this.capacity];
  }

  /**
   * Translates a raw key code to a single bit, or 0 for codes not listed; for example, -6 from
   * KeyPadInput becomes 262144.
   */
  public final void push(int paramInt)
  {
    int i = 0;
    switch (paramInt)
    {
    case 49:
      i = 1024;
      break;
    case 50:
    case -1:
    case 1:
      i = 4;
      break;
    case 42:
      i = 128;
      break;
    case 51:
      i = 4096;
      break;
    case 52:
    case -3:
    case 2:
      i = 1;
      break;
    case 53:
    case -5:
      i = 16;
      break;
    case 54:
    case -4:
    case 5:
      i = 2;
      break;
    case 55:
      i = 32768;
      break;
    case 56:
    case -2:
    case 6:
      i = 8;
      break;
    case 57:
      i = 131072;
      break;
    case 35:
      i = 256;
      break;
    case 48:
      i = 512;
      break;
    case -6:
      i = 262144;
      break;
    case -7:
      i = 524288;
    }

    this.buffer[this.head] = (this.currentKey = i);
    this.head += 1;
    if (this.head >= this.capacity)
      this.head = 0;
    // When head catches tail, the oldest entry is dropped: starting from 0, the third push moves
    // head to 0 and tail to 1, so at most two entries stay queued.
    if (this.head == this.tail) {
      this.tail += 1;
      if (this.tail >= this.capacity)
        this.tail = 0;
    }
  }

  /**
   * Clears only the current key; the argument and the ring are left unchanged.
   */
  public final void clearKey(int paramInt)
  {
    this.currentKey = 0;
  }

  public final int getCurrentKey()
  {
    return this.currentKey;
  }

  public final void reset()
  {
    this.tail = (this.head = 0);
    this.currentKey = 0;
  }
}
