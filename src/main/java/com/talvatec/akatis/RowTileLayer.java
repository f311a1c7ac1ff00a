/*
 * Draws a tile map of 12-entry rows scrolled vertically by a fixed-point scale, clipped to the
 * play view. It reads layout values shared on Game, and the tile array wraps at its end so the map
 * repeats. The constructor derives visibleColumns and visibleRows from viewScale and the scale. A
 * scale of 4608, or a call to setFlat, switches the horizontal shift to the camera-pixel form.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public final class RowTileLayer implements Layer
{
  public RowTileLayer(byte[] tileData, int layerScale)
  {
    flat = false;
    scale = layerScale;
    tiles = tileData;
    visibleColumns = Game.viewScale + (16 * ((scale << 8) / Game.maxTileHeight) >> 7
      ) >> 4;

    // Rounds up when viewScale is not a whole number of 16-pixel columns.
    if ((Game.viewScale & 15) != 0)
    {
      ++visibleColumns;
    }

    visibleRows = 6 + (visibleColumns >> 1);

    if (scale == 4608)
    {
      flat = true;
    }
  }

  public final void setFlat()
  {
    flat = true;
  }

  public final int mapX(int position)
  {
    return Game.halfWidth - (96 - position);
  }

  public final void draw(Graphics g, int position)
  {
    g.setClip(Game.cameraX, Game.hudTop, Game.viewScale, Game.viewHeight);
    int scrolled;
    // position * scale >> 16 gives scrolled pixels: the low 5 bits are the offset inside a
    // 32-pixel row and the rest is the first row. For example, position 100 at scale 65536 gives
    // 100, offset 4 and row 3.
    int rowOffset = (scrolled = position * scale >> 16) & 31;
    int firstRow = scrolled >> 5;
    int shiftX = Game.startOffset + (flat ? Game.cameraXPixels - Game.scaleSum :
      Game.cameraLimit * scale + 32768 >> 16);

    for (int row = 1; row <= Game.rowCount; row++)
    {
      int index;

      if ((index = (firstRow + row - 1) * 12) >= tiles.length)
      {
        index %= tiles.length;
      }

      int rowY = row << 5;

      for (int column = -7; column < visibleRows; column++)
      {
        int offset;

        // wrap the column into the range 0..11 in steps of six
        for (offset = column; offset < 0; offset += 6)
        {
          ;
        }

        for (; offset >= 12; offset -= 6)
        {
          ;
        }

        byte tile;

        // Skips negative or out-of-range tile indices, tiles above the view, and tiles past the
        // right edge or wholly left of cameraX. Offset is reused as the screen x.
        if ((tile = tiles[index + offset]) < 0 || tile >= Game.tileImages.length ||
          rowY - Game.tileHeights[tile] > Game.viewHeight + rowOffset || (offset =
          (column << 4) - shiftX) >= Game.viewWidth || Game.tileWidths[tile] +
          offset < Game.cameraX)
        {
          continue;
        }

        g.drawImage(Game.tileImages[tile], Game.cameraX + offset, Game.playBottom +
          rowOffset - rowY, 20);
      }
    }
  }

  final byte[] tiles;
  public int scale;
  public int visibleColumns;
  public int visibleRows;
  boolean flat;
}
