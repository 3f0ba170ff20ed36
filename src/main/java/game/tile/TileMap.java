/*
 * Loads a tile map (its tile sheet images, dimensions and layers) from a stream and draws it
 * through a static back buffer that wraps around in both directions. read must run first: it loads
 * the sheets, reusing a small static cache for five known paths, builds the layers, creates the
 * buffer once and resets the paint state. setOffset stores the scroll; renderView then paints into
 * the buffer only the tile strips the scroll has exposed and copies the visible window to the
 * screen in up to four pieces. paintLayers redraws selected tiles on top, and getCellType resolves
 * a pixel position to a cell type across layers.
 */
package game.tile;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Fixed at 208 by the constructor, whatever size is passed.
	 */
	private int viewWidth;

	private int viewHeight;

	private int scrollX;

	private int scrollY;

	/**
	 * Public so each layer can read the grid size and tile size.
	 */
	public int columns;

	public int rows;

	public int tileWidth;

	public int tileHeight;

	private byte layerCount;

	/**
	 * Indexed by the top four bits of a tile code.
	 */
	protected Image[] imageChipTerrains;

	private String[] imagePaths;

	private TileLayer[] layers;

	/**
	 * Map pixel x of the last tile column painted into the buffer; with x it bounds the painted
	 * range.
	 */
	private int actualViewW;

	private int actualViewH;

	/**
	 * Map pixel x of the first painted tile column, or -1 to force a full repaint.
	 */
	private int x;

	private int y;

	/**
	 * Shared by all maps and created once, so its size follows the view and tile size of the first
	 * map read.
	 */
	private static Image buffer;

	private static Graphics bufferGraphics;

	/**
	 * Only these paths are cached; sheets with other paths are reloaded on every read.
	 */
	private static String[] cachedPaths = { "/tile/m0.png", "/tile/m2.png", "/tile/m3.png", "/tile/m5.png", "/tile/m7.png" };

	/**
	 * Cached images survive release, which clears only this map's references.
	 */
	private static Image[] cachedImages = new Image[5];

	public TileMap(int viewW, int viewH)
	{
		viewWidth = 208;
		viewHeight = 208;
	}

	public final void read(DataInputStream dataInputStream)
	{
		try
		{
			// Skips a 12-byte header.
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readInt();

			final short pathCount;

			if ((pathCount = dataInputStream.readShort()) > 0)
			{
				imagePaths = new String[pathCount];

				for (int i = 0; i < pathCount; i++)
				{
					imagePaths[i] = dataInputStream.readUTF();
					// Eight bytes after each path are skipped.
					dataInputStream.skip(8L);
				}
			}

			imageChipTerrains = new Image[imagePaths.length];

			for (int i = 0, filenameIdx = 0; filenameIdx < imagePaths.length; filenameIdx++)
			{
				Image image;

				if ((image = TileMap.findCachedImage(imagePaths[filenameIdx])) == null)
				{
					final String imagePath = "/res" + imagePaths[filenameIdx];
					// Each sheet file has a 14-byte header (three ints and a short) before the
					// image data createImage reads.
					final DataInputStream imageDataInputStream = new DataInputStream(imagePath.getClass().getResourceAsStream(imagePath));
					imageDataInputStream.readInt();
					imageDataInputStream.readInt();
					imageDataInputStream.readInt();
					imageDataInputStream.readShort();
					imageChipTerrains[i] = Image.createImage(imageDataInputStream);
					imageDataInputStream.close();
					i++;
					TileMap.cacheImage(imagePaths[filenameIdx], imageChipTerrains[i - 1]);
				}
				else
				{
					imageChipTerrains[i] = image;
					i++;
				}
			}
			
			readLayers(dataInputStream);

			// The shared back buffer is one tile larger than the view, rounded up to whole tiles
			if (buffer == null)
			{
				int bufferWidth;
				int bufferHeight;

				// Example: tile 16 turns 208 into 224; tile 24 leaves remainder 16, so 208 - 16 +
				// 48 = 240.
				if (viewWidth % tileWidth == 0)
				{
					bufferWidth = viewWidth + tileWidth;
				}
				else
				{
					bufferWidth = viewWidth - viewWidth % tileWidth + (tileWidth << 1);
				}

				if (viewHeight % tileHeight == 0)
				{
					bufferHeight = viewHeight + tileHeight;
				}
				else
				{
					bufferHeight = viewHeight - viewHeight % tileHeight + (tileHeight << 1);
				}

				buffer = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics = buffer.getGraphics();
			}

			// Forces the next renderView to repaint the whole buffer.
			resetClip();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Returns null for an unknown path or one not yet loaded.
	 */
	private static Image findCachedImage(String imagePath)
	{
		for (int i = 0; i < cachedPaths.length; i++)
		{
			if (cachedPaths[i].equals(imagePath) && cachedImages[i] != null)
			{
				return cachedImages[i];
			}
		}

		return null;
	}

	private static void cacheImage(String imagePath, Image image)
	{
		for (int i = 0; i < cachedPaths.length; i++)
		{
			if (cachedPaths[i].equals(imagePath))
			{
				cachedImages[i] = image;
			}
		}
	}

	private void readLayers(DataInputStream dataInputStream) throws IOException
	{
		columns = dataInputStream.readShort();
		rows = dataInputStream.readShort();
		// Tile sizes are signed bytes.
		tileWidth = dataInputStream.readByte();
		tileHeight = dataInputStream.readByte();
		layerCount = dataInputStream.readByte();
		layers = new TileLayer[layerCount];

		for (int i = 0; i < layerCount; i++)
		{
			// A byte before each layer is skipped.
			dataInputStream.readByte();
			layers[i] = new TileLayer(this);

			if (layers[i] != null)
			{
				layers[i].read(dataInputStream);
			}
		}
	}

	public final void setOffset(int newx, int newy)
	{
		scrollX = newx;
		scrollY = newy;
	}

	public final void resetClip()
	{
		x = -1;
		y = -1;
	}

	public final int getPixelWidth()
	{
		return tileWidth * columns;
	}
	
	public final int getPixelHeight()
	{
		return tileHeight * rows;
	}

	/**
	 * Takes pixel coordinates; the first layer with a positive type wins, otherwise the last
	 * layer's value is returned, or 0 with no layers.
	 */
	public final int getCellType(int x, int y)
	{
		int cellType = 0;

		for (int i = 0; i < layerCount; i++)
		{
			if ((cellType = layers[i].getTypeAt(x / tileWidth, y / tileHeight)) > 0)
			{
				break;
			}
		}

		return cellType;
	}

	public final void renderView(Graphics surface, int scrollDelta)
	{
		// The same delta is added to both axes.
		int offsetX = scrollX + scrollDelta;
		int offsetY = scrollY + scrollDelta;
		int viewWidth = this.viewWidth;
		int viewHeight = this.viewHeight;

		Graphics g = bufferGraphics;
		Image buf = buffer;

		int bufferWidth = buf.getWidth();
		int bufferHeight = buf.getHeight();
		int tileW = tileWidth;
		int tileH = tileHeight;

		g.setColor(16777215);
		g.setClip(0, 0, bufferWidth, bufferHeight);

		// These are tile-aligned map pixel positions, not indices. Example: offsetX 40, tile 16,
		// buffer 224 gives start 32 and end 248 - 8 = 240, so 14 columns, the buffer width.
		int startCol = offsetX - offsetX % tileW;
		int startRow = offsetY - offsetY % tileH;
		int endCol = offsetX + bufferWidth - tileW - (offsetX + bufferWidth - tileW) % tileW;
		int endRow = offsetY + bufferHeight - tileH - (offsetY + bufferHeight - tileH) % tileH;

		// Repaint the whole buffer once, then only the newly exposed columns and rows
		if (x < 0)
		{
			paintRegion(bufferGraphics, startCol, startRow, endCol, endRow, bufferWidth, bufferHeight);
			x = startCol;
			y = startRow;
			actualViewW = endCol;
			actualViewH = endRow;
		}
		else
		{
			if (x != startCol)
			{
				int clipStartCol;
				int clipEndCol;
				
				// Scrolling right paints from just past the old last column to the new one;
				// scrolling left paints from the new first column to just before the old one.
				if (x < startCol)
				{
					clipStartCol = actualViewW + tileWidth;
					clipEndCol = endCol;
				}
				else
				{
					clipStartCol = startCol;
					clipEndCol = x - tileWidth;
				}
				
				paintRegion(bufferGraphics, clipStartCol, startRow, clipEndCol, endRow, bufferWidth, bufferHeight);
				x = startCol;
				actualViewW = endCol;
			}
			
			if (y != startRow)
			{
				int clipStartRow;
				int clipEndRow;
				if (y < startRow)
				{
					clipStartRow = actualViewH + tileHeight;
					clipEndRow = endRow;
				}
				else
				{
					clipStartRow = startRow;
					clipEndRow = y - tileHeight;
				}
				
				// The row strip spans the columns already updated above.
				paintRegion(bufferGraphics, startCol, clipStartRow, endCol, clipEndRow, bufferWidth, bufferHeight);
				y = startRow;
				actualViewH = endRow;
			}
		}

		// The buffer wraps around, so the view may need up to four pieces
		int drawX1 = offsetX % bufferWidth;
		int drawY1 = offsetY % bufferHeight;
		int drawX2 = (offsetX + viewWidth) % bufferWidth;
		int drawY2 = (offsetY + viewHeight) % bufferHeight;

		// Example: buffer 224, offsetX 100, view 208 gives drawX1 100 and drawX2 84, so 124 pixels
		// from buffer x 100 go to screen x 0 and 84 from buffer x 0 go to screen x 124.
		if (drawX2 > drawX1)
		{
			if (drawY2 > drawY1)
			{
				drawBufferPart(surface, drawX1, drawY1, viewWidth, viewHeight, 0, 0);
			}
			else
			{
				drawBufferPart(surface, drawX1, drawY1, viewWidth, viewHeight - drawY2, 0, 0);
				drawBufferPart(surface, drawX1, 0, viewWidth, drawY2, 0, viewHeight - drawY2);
			}
		}
		else
		{
			if (drawY2 > drawY1)
			{
				drawBufferPart(surface, drawX1, drawY1, viewWidth - drawX2, viewHeight, 0, 0);
				drawBufferPart(surface, 0, drawY1, drawX2, viewHeight, viewWidth - drawX2, 0);
			}
			else
			{
				drawBufferPart(surface, drawX1, drawY1, viewWidth - drawX2, viewHeight - drawY2, 0, 0);
				drawBufferPart(surface, drawX1, 0, viewWidth - drawX2, drawY2, 0, viewHeight - drawY2);
				drawBufferPart(surface, 0, drawY1, drawX2, viewHeight - drawY2, viewWidth - drawX2, 0);
				drawBufferPart(surface, 0, 0, drawX2, drawY2, viewWidth - drawX2, viewHeight - drawY2);
			}
		}
	}

	/**
	 * Uses the stored scroll without renderView's delta and clips to the view; dx1..dy2 is the
	 * area, in map pixels, whose qualifying tiles each layer redraws.
	 */
	public final void paintLayers(Graphics surface, int dx1, int dy1, int dx2, int dy2)
	{
		surface.setClip(0, 0, viewWidth, viewHeight);

		for (int i = 0; i < layerCount; i++)
		{
			layers[i].paintWithClip(surface, scrollX, scrollY, viewWidth, viewHeight, dx1, dy1, dx2, dy2);
		}
	}

	/**
	 * The static buffer and image cache remain; read must run again before this map is painted.
	 */
	public final void release()
	{
		for (int i = 0; i < layerCount; i++)
		{
			layers[i].release();
			layers[i] = null;
		}

		layers = null;

		for (int i = 0; i < imageChipTerrains.length; i++)
		{
			imageChipTerrains[i] = null;
		}

		imageChipTerrains = null;
		imagePaths = null;
	}

	/**
	 * Layers paint in order, so later layers draw over earlier ones.
	 */
	private void paintRegion(Graphics surface, int x1, int y1, int x2, int y2, int imageWidth, int imageHeight)
	{
		for (int i = 0; i < layerCount; i++)
		{
			layers[i].paintTiles(surface, x1, y1, x2, y2, imageWidth, imageHeight);
		}
	}

	/**
	 * bufferWidth and bufferHeight are the piece size; the whole buffer is drawn shifted so its
	 * point (bufferX, bufferY) lands at (destX, destY), and the clip keeps just that piece.
	 */
	private final void drawBufferPart(Graphics surface, int bufferX, int bufferY, int bufferWidth, int bufferHeight, int destX, int destY)
	{
		surface.setClip(destX, destY, bufferWidth, bufferHeight);
		surface.drawImage(buffer, destX - bufferX, destY - bufferY, Graphics.TOP | Graphics.LEFT);
	}
}
