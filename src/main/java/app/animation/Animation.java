/*
 * Holds frame-based animations read from an indexed resource pack and draws them part by part
 * through a SpriteSet. Each animation has frames, each a list of sprite parts with byte offsets,
 * and slots, each a sequence of frame indices with optional clip boxes. Loaded animations live in
 * a fixed static cache addressed by pack index, paired with a priority that decides which entries
 * releaseCache frees. initCache must run before getAnimation or load, because both index the
 * arrays it allocates.
 */
package app.animation;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.sprite.SpriteSet;
import app.resource.ResourceReader;

public final class Animation
{
  /**
   * Per-index load priority: a stored 1 is never overwritten on a cache hit, and releaseCache
   * frees only entries at 0 or 2.
   */
  private static int[] priorities;
  private static Animation[] cache;
  private short frameCount;
  private short[] partCounts;
  private short[][] partIds;
  private byte[][] partDx;
  private byte[][] partDy;
  private short slotCount;
  /**
   * Number of steps in each slot, which is also the length of the matching slotParts row.
   */
  private short[] slotFrames;
  /**
   * Per slot, the frame index drawn at each step, stored unsigned in the range 0 to 255.
   */
  private short[][] slotParts;
  /**
   * Per-slot boxes, allocated and filled only when hasClips is true, otherwise null.
   */
  public byte[] clipX1;
  public byte[] clipY1;
  public byte[] clipX2;
  public byte[] clipY2;
  /**
   * Second per-slot box set, present only when hasAltClips is true.
   */
  public byte[] altX1;
  public byte[] altY1;
  public byte[] altX2;
  public byte[] altY2;
  public short boundsX;
  public short boundsY;
  public short boundsW;
  public short boundsH;
  public boolean hasClips;
  public boolean hasAltClips;
  private short imageId;
  private SpriteSet image;
  public int cacheIndex;
  private int extraCount;

  public static void initCache(int paramInt)
  {
    // Sizes both arrays for 122 indices, so every index passed to load or getAnimation must be
    // below 122; calling it again drops all cached entries.
    cache = new Animation[122];
    priorities = new int[122];
  }

  private Animation()
  {
  }

  public final short getSlotFrame(int slot)
  {
    return this.slotFrames[slot];
  }

  /**
   * The low 16 bits of flags pick the slot and the top two bits request horizontal and vertical
   * mirroring; step must be below that slot's getSlotFrame value, and a negative step draws
   * nothing.
   */
  public final void draw(Graphics g, int x, int y, int flags, int step, int imageIdx)
  {
    if (step < 0)
      return;
    int mirrorX = flags & 0x80000000;
    int mirrorY = flags & 0x40000000;
    int frame = this.slotParts[(flags & 0xFFFF)][step];
    int partCount = this.partCounts[frame];
    try {
      for (int part = 0; part < partCount; part++) {
        // Masking makes the id unsigned, so a stored short of -2 becomes 65534 before the mirror
        // bits are OR'ed in.
        int partId = this.partIds[frame][part] & 0xFFFF;
        int dx = this.partDx[frame][part];
        // Mirroring negates the offset around the anchor, and the same bits are passed on to the
        // sprite set with the part id.
        if (mirrorX != 0)
          dx = -dx;
        int dy = this.partDy[frame][part];
        if (mirrorY != 0)
          dy = -dy;
        this.image.draw(g, x + dx, y + dy, partId | mirrorX | mirrorY, imageIdx);
      }
    } catch (Exception localException) {
      // A failure while drawing a part is printed, and the frame's remaining parts are skipped.
      localException.printStackTrace();
    }
  }

  public static void releaseCache()
  {
    // Frees each cached entry at priority 0 or 2 by nulling its arrays and sprite reference, then
    // lets SpriteSet drop its unlocked images; entries with any other priority stay.
    for (int i = 0; i < priorities.length; i++)
      if (((priorities[i] == 2) || (priorities[i] == 0)) && (cache[i] != null))
      {
        Animation localAnimation = cache[i];
        localAnimation.clipY2 = (localAnimation.clipX2 = localAnimation.clipY1 = localAnimation.clipX1 = localAnimation.altY2 = localAnimation.altX2 = localAnimation.altY1 = localAnimation.altX1 = null);
        for (int j = 0; j < localAnimation.slotParts.length; j++)
          localAnimation.slotParts[j] = null;
        localAnimation.slotParts = null;
        for (int j = 0; j < localAnimation.partIds.length; j++) {
          localAnimation.partIds[j] = null;
          localAnimation.partDx[j] = null;
          localAnimation.partDy[j] = null;
        }
        localAnimation.partIds = null;
        localAnimation.partDx = null;
        localAnimation.partDy = null;
        localAnimation.partCounts = null;
        localAnimation.slotFrames = null;
        localAnimation.image = null;
        cache[localAnimation.cacheIndex] = null;
        cache[i] = null;
      }
    SpriteSet.releaseUnlocked();
  }

  /**
   * On a miss this loads from the default pack at priority 2, so the result can later be freed by
   * releaseCache; it returns null if loading fails.
   */
  public static Animation getAnimation(int index)
  {
    if (cache[index] == null)
      load("/res/ani.bin", index, 2);
    return cache[index];
  }

  /**
   * Returns the cached animation for the index or reads it from the pack at the given path. On a
   * hit the new priority replaces the stored one unless that is 1, and the sprite set's lock state
   * is updated either way. Errors are printed and give null.
   */
  public static Animation load(String paramString, int paramInt1, int paramInt2)
  {
    Animation localAnimation = null;
    if (cache[paramInt1] != null) {
      if (priorities[paramInt1] != 1)
        priorities[paramInt1] = paramInt2;
      SpriteSet.setLockState(cache[paramInt1].imageId, paramInt2);
      localAnimation = cache[paramInt1];
      return localAnimation;
    }
    localAnimation = new Animation();
    try {
      DataInputStream localDataInputStream = ResourceReader.openResource(paramString, paramInt1);
      // Skips one leading header byte.
      localDataInputStream.readByte();
      localAnimation.imageId = localDataInputStream.readShort();
      localAnimation.frameCount = localDataInputStream.readShort();
      localAnimation.partCounts = new short[localAnimation.frameCount];
      localAnimation.partIds = new short[localAnimation.frameCount][];
      localAnimation.partDx = new byte[localAnimation.frameCount][];
      localAnimation.partDy = new byte[localAnimation.frameCount][];
      int m;
      int k;
      // Frame table: per frame a short part count, then per part a short sprite id and signed byte
      // x and y offsets.
      for (int i = 0; i < localAnimation.frameCount; i++) {
        localAnimation.partCounts[i] = localDataInputStream.readShort();
        localAnimation.partIds[i] = new short[localAnimation.partCounts[i]];
        localAnimation.partDx[i] = new byte[localAnimation.partCounts[i]];
        localAnimation.partDy[i] = new byte[localAnimation.partCounts[i]];
        for (int j = 0; j < localAnimation.partCounts[i]; j++) {
          localAnimation.partIds[i][j] = localDataInputStream.readShort();
          localAnimation.partDx[i][j] = localDataInputStream.readByte();
          localAnimation.partDy[i][j] = localDataInputStream.readByte();
        }
      }

      localAnimation.hasClips = localDataInputStream.readBoolean();
      localAnimation.hasAltClips = localDataInputStream.readBoolean();
      if (paramInt1 == 100) {
        k = 1;
        m = k;
        System.out.print(m);
      }
      // Slot table: per slot the optional clip and alt boxes, a short step count, then one byte
      // frame index per step.
      localAnimation.slotCount = localDataInputStream.readShort();
      if (localAnimation.hasClips) {
        localAnimation.clipX1 = new byte[localAnimation.slotCount];
        localAnimation.clipY1 = new byte[localAnimation.slotCount];
        localAnimation.clipX2 = new byte[localAnimation.slotCount];
        localAnimation.clipY2 = new byte[localAnimation.slotCount];
      }
      if (localAnimation.hasAltClips) {
        localAnimation.altX1 = new byte[localAnimation.slotCount];
        localAnimation.altY1 = new byte[localAnimation.slotCount];
        localAnimation.altX2 = new byte[localAnimation.slotCount];
        localAnimation.altY2 = new byte[localAnimation.slotCount];
      }
      localAnimation.slotFrames = new short[localAnimation.slotCount];
      localAnimation.slotParts = new short[localAnimation.slotCount][];
      for (int i = 0; i < localAnimation.slotCount; i++) {
        if (localAnimation.hasClips) {
          localAnimation.clipX1[i] = localDataInputStream.readByte();
          localAnimation.clipY1[i] = localDataInputStream.readByte();
          localAnimation.clipX2[i] = localDataInputStream.readByte();
          localAnimation.clipY2[i] = localDataInputStream.readByte();
        }
        if (localAnimation.hasAltClips) {
          localAnimation.altX1[i] = localDataInputStream.readByte();
          localAnimation.altY1[i] = localDataInputStream.readByte();
          localAnimation.altX2[i] = localDataInputStream.readByte();
          localAnimation.altY2[i] = localDataInputStream.readByte();
        }
        localAnimation.slotFrames[i] = localDataInputStream.readShort();
        localAnimation.slotParts[i] = new short[localAnimation.slotFrames[i]];
        for (k = 0; k < localAnimation.slotFrames[i]; k++) {
          localAnimation.slotParts[i][k] = localDataInputStream.readByte();
          if (localAnimation.slotParts[i][k] < 0) {
            // Bytes are signed, so adding 256 restores values 128 to 255; for example, -1 becomes
            // 255.
            localAnimation.slotParts[i][k] = (short)(localAnimation.slotParts[i][k] + 256);
          }
        }
      }
      localAnimation.boundsX = localDataInputStream.readShort();
      localAnimation.boundsY = localDataInputStream.readShort();
      localAnimation.boundsW = localDataInputStream.readShort();
      localAnimation.boundsH = localDataInputStream.readShort();
      // The trailing extra bytes are read only to move the stream past them.
      localAnimation.extraCount = localDataInputStream.readByte();
      if (localAnimation.extraCount > 0)
        for (k = 0; k < localAnimation.extraCount; k++)
          m = localDataInputStream.readByte();
      cache[paramInt1] = localAnimation;
      cache[paramInt1].cacheIndex = paramInt1;
      localDataInputStream.close();
      // Loads the sprite set named by imageId at the same priority as this animation.
      localAnimation.image = SpriteSet.load("/res/spt.bin", localAnimation.imageId, paramInt2);
      // The priority is recorded only after every read has succeeded.
      priorities[paramInt1] = paramInt2;
    }
    catch (Exception localException) {
      localException.printStackTrace();
      localAnimation = null;
    }
    return localAnimation;
  }
}
