/*
 * Turns touch coordinates into key codes and feeds them into the shared KeyQueue, as a singleton.
 * press pushes the code for the touched rectangle, release clears the queue's current key, and
 * keyAt keeps the last matched code between calls.
 */
package app.input;

import javax.microedition.lcdui.Canvas;

public final class KeyPadInput
{
  private static KeyPadInput instance;
  private int keyFlags;
  private int lastKeyCode;
  private static final int[][] keyRects;

  static
  {
    // Full on-screen keypad layout; not used for hit testing.
    int[][] allKeyRects = { { 0, 320, 76, 25, 1024 }, { 82, 320, 76, 25, 4 }, { 164, 320, 76, 25, 4096 }, { 0, 347, 76, 25, 1 }, { 82, 347, 76, 25, 16 }, { 164, 347, 76, 25, 2 }, { 0, 374, 76, 25, 32768 }, { 82, 374, 76, 25, 8 }, { 164, 374, 76, 25, 131072 }, { 0, 401, 76, 25, 128 }, { 82, 401, 76, 25, 512 }, { 164, 401, 76, 25, 256 }, { 0, 295, 76, 25, 262144 }, { 164, 295, 76, 25, 524288 } };
    // Rows hit-tested by keyAt, read as x, y, width and height; the row's position picks the key
    // code.
    keyRects = new int[][] { {0, 295, 76, 25, 262144}, {164, 295, 76, 25, 524288}, {214, 130, 26, 30, 512}, {214, 160, 26, 30, 131072} };
  }

  public static KeyPadInput getInstance()
  {
    if (instance == null)
      instance = new KeyPadInput();
    return instance;
  }

  public final void press(int x, int y)
  {
    int i = keyAt(x, y);
    KeyQueue.getInstance().push(i);
  }

  public final void release(int x, int y)
  {
    int i = keyAt(x, y);
    KeyQueue.getInstance().clearKey(i);
    // After a release, a touch outside every rectangle returns 1000, which KeyQueue.push maps to
    // 0.
    this.lastKeyCode = 1000;
  }

  public final void onRepeat(int x, int y)
  {
    this.keyFlags |= 4;
  }

  /**
   * Counts a hit only strictly inside a rectangle's edges; with no hit it returns the previous
   * code, and if several rectangles match, the last one wins.
   */
  private int keyAt(int x, int y) {
    for (int j = 0; j < keyRects.length; j++)
    {
      if ((x <= keyRects[j][0]) || (
        (x >= 
        keyRects[j][0] + keyRects[j][2]) || (y <= keyRects[j][1]) || (y >= 
        keyRects[j][1] + keyRects[j][3])))
        continue;
      switch (j) {
      case 0:
        this.lastKeyCode = -6;
        break;
      case 1:
        this.lastKeyCode = -7;
        break;
      case 2:
        this.lastKeyCode = Canvas.KEY_NUM0;
        break;
      case 3:
        this.lastKeyCode = Canvas.KEY_NUM9;
      }
    }

    return this.lastKeyCode;
  }
}
