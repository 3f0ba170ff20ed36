/*
 * Holds one layer of a tile map: a grid of packed tile codes for drawing and a separate per-cell
 * type grid stored row by row in one of three compact encodings. TileMap creates each layer and
 * calls read to fill both grids, and the layer takes tile size, map dimensions and tile sheets
 * from that map. paintTiles fills a wrapping back buffer, paintWithClip redraws selected tiles
 * straight onto the screen according to their cell types, and getTypeAt answers type queries.
 * After release neither grid is left, so the layer can no longer be painted or queried.
 */
package game.tile;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
	/**
	 * Row-major, one packed code per map cell, -1 meaning empty; drawTile decodes the bits.
	 */
	private short[] cellData;

	/**
	 * Width of type-1 rows, read from the stream separately from the map's column count.
	 */
	private int colCount;

	private int rowCount;

	/**
	 * Byte 0 selects the row encoding: 0 all cells type 0, 1 raw per-column types from index 1, 2
	 * (type, run length) pairs from index 2.
	 */
	private byte[][] compressedRows;

	private TileMap map;

	public TileLayer(TileMap map)
	{
		this.map = map;
	}

	public final void release()
	{
		cellData = null;

		for (int i = 0; i < rowCount; i++)
		{
			compressedRows[i] = null;
		}

		compressedRows = null;
	}

	/**
	 * Bounds are tile-aligned map pixels, inclusive; clipW and clipH are the buffer size and must
	 * be whole multiples of the tile size so the wrap lands on 0. Example: dx1 48, clipW 224, tile
	 * 16 gives buffer x 48, 64 … 208, then 0.
	 */
	public final void paintTiles(Graphics surface, int dx1, int dy1, int dx2, int dy2, int clipW, int clipH)
	{
		int col = 0;

		int tileW = map.tileWidth;
		int tileH = map.tileHeight;
		int mapCols = map.columns;
		int clipY = dy1 % clipH;

		for (int i = dy1; i <= dy2; i += tileH)
		{
			int clipX = dx1 % clipW;

			for (int j = dx1; j <= dx2; j += tileW)
			{
				// Only the upper bound is checked; empty cells are skipped, leaving that buffer
				// spot as it was.
				if (i / tileH * mapCols + j / tileW < cellData.length)
				{
					short tileIdx;
					
					if ((tileIdx = cellData[i / tileH * mapCols + j / tileW]) != -1)
					{
						drawTile(surface, tileIdx, clipX, clipY);
					}
				}

				if ((clipX += tileW) >= clipW)
				{
					clipX = 0;
				}
			}

			if ((clipY += tileH) >= clipH)
			{
				clipY = 0;
			}
		}
	}

	/**
	 * dx1 and dy1 are the scroll, clipRight and clipBottom the view size, and the area arguments a
	 * rectangle in map pixels; only tiles of type 2 or 19 inside that rectangle are redrawn, at
	 * screen positions.
	 */
	public final void paintWithClip(Graphics surface, int dx1, int dy1, int clipRight, int clipBottom, int areaLeft, int areaTop, int areaRight, int areaBottom)
	{
		int tileW = map.tileWidth;
		int tileH = map.tileHeight;
		int mapCols = map.columns;

		int startCol = dx1 / tileW;
		int startRow = dy1 / tileH;
		int endCol = (dx1 + clipRight) / tileW;
		int endRow = (dy1 + clipBottom) / tileH;

		for (int row = startRow; row <= endRow; row++)
		{
			for (int col = startCol; col <= endCol; col++)
			{
				try
				{
					short tile;

					if ((tile = cellData[row * mapCols + col]) != -1)
					{
						int cellType = 0;

						if ((cellType = getTypeAt(col, row)) == 2 || cellType == 19)
						{
							// The area test is done in whole tiles, dividing each edge by the tile
							// size.
							if (col >= areaLeft / tileW && col <= areaRight / tileW && row >= areaTop / tileH && row <= areaBottom / tileH)
							{
								int bottom = areaBottom;
								int right = areaRight;
								int top = areaTop;
								int left = areaLeft;
								int type = cellType;

								int scanRow = row;
								int scanCol = col;

								// Redraw the tile only if the run of same-typed cells below it reaches past the area's bottom
								TileLayer layer = this;

								for (; scanRow < layer.map.rows && layer.getTypeAt(scanCol, scanRow) == type; scanRow++)
								{
								}

								// One row past the run is counted when the run ends inside the
								// map. Example: tile 16, rows 5-6 of type 2 give 7, then 8, so 128
								// > bottom 120 draws the tile.
								if (scanRow < layer.map.rows)
								{
									scanRow++;
								}

								if (scanRow * layer.map.tileHeight > bottom)
								{
									drawTile(surface, tile, col * tileW - dx1, row * tileH - dy1);
								}
							}
						}
					}
				}
				catch (Exception exception)
				{
					// Cells outside the grid throw here; the error is printed and the loop moves
					// on to the next cell.
					exception.printStackTrace();
				}
			}
		}
	}

	public final void read(DataInputStream dataInputStream) throws IOException
	{
		int cellCount = map.columns * map.rows;
		cellData = new short[cellCount];

		for (int i = 0; i < cellCount; i++)
		{
			cellData[i] = dataInputStream.readShort();
		}

		// Two header bytes before the type grid dimensions are ignored.
		dataInputStream.readByte();
		dataInputStream.readByte();
		colCount = dataInputStream.readShort();
		rowCount = dataInputStream.readShort();
		compressedRows = new byte[rowCount][];

		for (int i = 0; i < rowCount; i++)
		{
			byte rowType;

			if ((rowType = dataInputStream.readByte()) == 0)
			{
				compressedRows[i] = new byte[1];
				compressedRows[i][0] = 0;
			}
			else
			{
				if (rowType == 1)
				{
					compressedRows[i] = new byte[colCount + 1];
					dataInputStream.readFully(compressedRows[i], 1, colCount);
					compressedRows[i][0] = 1;
				}
				else
				{
					// Run count is an unsigned byte, so 0-255 pairs.
					int rowLen = dataInputStream.readByte();

					if (rowLen < 0)
					{
						rowLen += 256;
					}

					// Index 1 stays 0 so the pairs start at an even index, 2.
					compressedRows[i] = new byte[(rowLen + 1) * 2];
					dataInputStream.readFully(compressedRows[i], 2, rowLen * 2);
					compressedRows[i][0] = 2;
				}
			}
		}
	}

	/**
	 * Returns 1 outside the map or past the stored rows, 0 for type-0 rows and the column's byte
	 * for type-1 rows. Run lengths are unsigned. For pairs (3,4),(5,2), tileX 4 gives type 5.
	 */
	public final int getTypeAt(int tileX, int tileY)
	{
		int result = 1;

		if (tileX >= 0 && tileY >= 0 && tileX < map.columns && tileY < map.rows)
		{
			if (tileY >= compressedRows.length)
			{
				return 1;
			}

			if (compressedRows[tileY][0] == 0)
			{
				return 0;
			}

			if (compressedRows[tileY][0] == 1)
			{
				// Types are signed bytes and come back as stored, possibly negative.
				return compressedRows[tileY][tileX + 1];
			}

			try
			{
				// Row data from index 2 is (type, run length) pairs
				int sum_lengths = 0;
				int idx = 2;

				while (true)
				{
					// If tileX lies past the sum of all runs, indexing runs off the row and the
					// caught exception leaves result at 1.
					sum_lengths += compressedRows[tileY][idx + 1];

					if (compressedRows[tileY][idx + 1] < 0)
					{
						sum_lengths += 256;
					}

					idx += 2;

					if (sum_lengths >= tileX + 1)
					{
						break;
					}
				}

				result = compressedRows[tileY][idx - 2];
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			return result;
		}

		return result;
	}

	/**
	 * Bits 12-15 pick the tile sheet, bit 8 mirrors horizontally, bit 9 vertically, both rotate
	 * 180, and bits 0-7 index tiles left to right, top to bottom. Example: 0x1105 on a 128-wide
	 * sheet of 16-pixel tiles is sheet 1, mirrored, source (80, 0).
	 */
	private final void drawTile(Graphics surface, int tile, int x, int y)
	{
		int tileSource = tile >> 12 & 0xf;
		int flipFlags = tile & 0xf00;
		int tileIndex = tile & 0xff;

		int transformation = 0;

		Image tileImage = map.imageChipTerrains[tileSource];
		int tilesPerRow = tileImage.getWidth() / map.tileWidth;

		int tileSrcX = tileIndex % tilesPerRow * map.tileWidth;
		int tileSrcY = tileIndex / tilesPerRow * map.tileHeight;
		
		int tileW = map.tileWidth;
		int tileH = map.tileHeight;

		if ((flipFlags & 256) != 0 && (flipFlags & 512) != 0)
		{
			transformation = 3;
		}
		else if ((flipFlags & 256) != 0)
		{
			transformation = 2;
		}
		else if ((flipFlags & 512) != 0)
		{
			transformation = 1;
		}

		surface.drawRegion(tileImage, tileSrcX, tileSrcY, tileW, tileH, transformation, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
