/*
 * Loads sprite sheets from packed resources into a fixed 122-slot static cache and draws single
 * frames from them, with optional mirroring and quarter-turn rotation. initCache must run before
 * load, setLockState or releaseUnlocked, since those index the static arrays directly; only
 * getCached tolerates an unallocated cache. load takes the frame rectangles from a per-sprite
 * stream and the image bytes from a separate bundled file, and records a lock state for the slot.
 * releaseUnlocked drops every entry whose state is 0 or 2, so state 1 keeps a sprite resident, and
 * setLockState never changes a slot that is already 1.
 */
package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resource.ResourceReader;

public final class SpriteSet
{
	/**
	 * Number of image variants, read as a signed byte; every variant is cut with the same frame
	 * rectangles.
	 */
	private int imageCount;

	private int spriteId;

	private short frameCount;

	/**
	 * Parallel per-frame source rectangles, indexed by the low 12 bits of a packed frame value.
	 */
	private short[] frameX;

	private short[] frameY;

	private short[] frameWidths;

	private short[] frameHeights;

	private Image[] images;

	/**
	 * Indexed by sprite id; load fills a slot and releaseUnlocked empties it.
	 */
	private static SpriteSet[] cache;

	/**
	 * Per-slot lock state; a freed slot keeps its last state until the next fresh load overwrites
	 * it.
	 */
	private static int[] lockStates;

	/**
	 * Row is picked by the rotation bits and column by the flip value (1 horizontal mirror, 2
	 * vertical mirror, 3 both); entries are drawRegion transform codes, so row 0 gives none,
	 * mirror, mirror-rot180 and rot180.
	 */
	private static int[][] flipTable = { { 0, 2, 1, 3 }, { 5, 4, 7, 6 }, { 3, 1, 2, 0 }, { 6, 7, 4, 5 } };

	/**
	 * The argument is ignored; allocating new arrays discards all cached sprites and lock states.
	 */
	public static void initCache(int i)
	{
		cache = new SpriteSet[122];
		lockStates = new int[122];
	}

	private SpriteSet(DataInputStream dataInputStream, int spriteId) throws IOException
	{
		read(dataInputStream, spriteId);
	}

	public final int getFrameWidth(int frameIdx)
	{
		return frameWidths[frameIdx];
	}

	public final int getFrameHeight(int frameIdx)
	{
		return frameHeights[frameIdx];
	}

	public static final SpriteSet getCached(int key)
	{
		if (cache == null)
		{
			return null;
		}

		return cache[key];
	}

	public static final void releaseUnlocked()
	{
		for (int i = 0; i < lockStates.length; i++)
		{
			if (lockStates[i] == 2 || lockStates[i] == 0)
			{
				if (cache[i] != null)
				{
					cache[i].frameX = null;
					cache[i].frameY = null;
					cache[i].frameWidths = null;
					cache[i].frameHeights = null;

					for (int k = 0; k < cache[i].images.length; k++)
					{
						cache[i].images[k] = null;
					}

					cache[i].images = null;
					cache[i] = null;
				}
			}
		}
	}

	public static final void setLockState(int key, int status)
	{
		if (lockStates[key] != 1)
		{
			lockStates[key] = status;
		}
	}

	/**
	 * Draws at the top-left anchor from any image variant, whereas drawAt always uses variant 0
	 * but takes a custom anchor.
	 */
	public final void draw(Graphics surface, int posX, int posY, int frameIdx, int imageIdx)
	{
		drawFrame(surface, posX, posY, frameIdx, imageIdx, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAt(Graphics surface, int posX, int posY, int frameIdx, int anchor)
	{
		drawFrame(surface, posX, posY, frameIdx, 0, anchor);
	}

	/**
	 * frameIdx is packed: low 12 bits frame, bits 12-13 rotation, bit 31 xor bit 15 horizontal
	 * flip, bit 30 xor bit 14 vertical flip. Example: 0x80000005 draws frame 5 with flip 1,
	 * transform 2, shifted left by its width.
	 */
	private void drawFrame(Graphics surface, int posX, int posY, int frameIdx, int imageIdx, int anchor)
	{
		try
		{
			int flags = 0;
			int flip = 0;

			// Bits 31/15 and 30/14 toggle mirroring; bits 12-13 select the rotation row
			if (((frameIdx >> 31 & 1) ^ (frameIdx >> 15 & 1)) != 0)
			{
				flip = 1;
			}

			if (((frameIdx >> 30 & 1) ^ (frameIdx >> 14 & 1)) != 0)
			{
				flip = flip > 0 ? 3 : 2;
			}

			flags = frameIdx;
			// flags keeps the original bits for the rotation and shift tests below.
			frameIdx &= 4095;

			short clipW = frameWidths[frameIdx];
			short clipH = frameHeights[frameIdx];

			int transform;

			switch (flags & 12288)
			{
			case 4096:
				// Quarter turns swap the on-screen extents, which the position shifts below rely
				// on.
				clipW = frameHeights[frameIdx];
				clipH = frameWidths[frameIdx];
				transform = flipTable[3][flip];
				break;
			case 8192:
				transform = flipTable[2][flip];
				break;
			case 12288:
				clipW = frameHeights[frameIdx];
				clipH = frameWidths[frameIdx];
				transform = flipTable[1][flip];
				break;
			default:
				transform = flipTable[0][flip];
			}

			// Only bit 31, not bit 15, moves the position left by the on-screen width; likewise
			// only bit 30 moves it up by the height.
			if ((flags & Integer.MIN_VALUE) != 0)
			{
				posX -= clipW;
			}

			if ((flags & 1073741824) != 0)
			{
				posY -= clipH;
			}

			surface.drawRegion(images[imageIdx], frameX[frameIdx], frameY[frameIdx], frameWidths[frameIdx], frameHeights[frameIdx], transform, posX, posY, anchor);
		}

		catch (Exception exception)
		{
			// Failures such as a frame or image index out of range, or a released sprite, are
			// printed and the draw is skipped.
			exception.printStackTrace();
		}
	}

	private void read(DataInputStream dataInputStream, int spriteId) throws IOException
	{
		short imageSize = 0;
		short imageOffset = 0;
		byte[] imageData = null;
		
		// Skips a leading short, then reads the frame count and the per-frame rectangles.
		dataInputStream.readShort();
		
		frameCount = dataInputStream.readShort();
		
		frameX = new short[frameCount];
		frameY = new short[frameCount];
		frameWidths = new short[frameCount];
		frameHeights = new short[frameCount];
		
		for (int i = 0; i < frameCount; i++)
		{
			frameX[i] = dataInputStream.readShort();
			frameY[i] = dataInputStream.readShort();
			// Width and height are unsigned bytes, so adding 256 to negatives yields 0-255.
			frameWidths[i] = (short) dataInputStream.readByte();
			
			if (frameWidths[i] < 0)
			{
				frameWidths[i] += 256;
			}
			
			frameHeights[i] = (short) dataInputStream.readByte();
			
			if (frameHeights[i] < 0)
			{
				frameHeights[i] += 256;
			}
		}
		
		imageCount = dataInputStream.readByte();
		images = new Image[imageCount];
		
		// A single image has no patch header.
		if (imageCount > 1)
		{
			imageOffset = dataInputStream.readShort();
			imageSize = dataInputStream.readShort();
		}
		
		// The bundle file and entry come from the id's tens and units, e.g. id 37 reads entry 7 of
		// sptpng3.bin.
		byte[] imageBytes = ResourceReader.readResourceBytes("/res/sptpng" + spriteId / 10 + ".bin", spriteId % 10);
		
		// Further images are variants of the first one with a patched byte range
		for (int i = 0; i < imageCount; i++)
		{
			if (i > 0)
			{
				// One patch buffer is reused for every variant.
				if (imageData == null)
				{
					imageData = new byte[imageSize];
				}
				
				dataInputStream.readFully(imageData);
				
				// Every patch covers the same range, so each variant is the base image with only
				// that range replaced.
				System.arraycopy(imageData, 0, imageBytes, imageOffset, imageSize);
			}
			
			images[i] = Image.createImage(imageBytes, 0, imageBytes.length);
		}
		
		images[0].getWidth();
		images[0].getHeight();
		
	}

	public static SpriteSet load(String spriteFile, int spriteId, int lockState)
	{
		int i = 0;

		// On a cache hit setLockState cannot unpin a sprite already at state 1.
		if (cache[spriteId] != null)
		{
			setLockState(spriteId, lockState);
			return cache[spriteId];
		}

		try
		{
			final DataInputStream dataInputStream = ResourceReader.openResource(spriteFile, spriteId);
			// Consumes one byte ahead of the sprite header.
			dataInputStream.read();
			cache[spriteId] = new SpriteSet(dataInputStream, spriteId);
			dataInputStream.close();
			cache[spriteId].spriteId = spriteId;
			lockStates[spriteId] = lockState;
		}
		catch (Exception exception)
		{
			// If reading failed the slot stays null, and that null is returned.
			exception.printStackTrace();
		}

		return cache[spriteId];
	}
}
