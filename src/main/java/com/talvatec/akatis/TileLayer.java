/*
 * Draws a tile map of 12-entry rows scrolled by a fixed-point scale across the whole view width.
 * One running index walks the tile bytes row by row and wraps to the start so the map repeats.
 * Flat mode, set by a scale of 4608 or by setFlat, changes only the horizontal shift.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public final class TileLayer implements Layer
{
  public TileLayer(byte[] tileData, int layerScale)
  {
    flat = false;
    scale = layerScale;
    tiles = tileData;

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
    int rowOffset = (scrolled = position * scale >> 16) & 31;
    int firstRow = scrolled >> 5;
    int shiftX = Game.startOffset + (flat ? Game.cameraXPixels - Game.scaleSum :
      Game.cameraLimit * scale + 32768 >> 16);
    // The index++ in the inner loop's first test runs for every column, drawn or not, so the index
    // moves 12 per row and stays on row boundaries.
    int index = firstRow * 12;

    for (int row = 1; row <= Game.rowCount; row++)
    {
      int rowY = row << 5;
      int tileX;

      if (index >= tiles.length)
      {
        index %= tiles.length;
      }

      for (int column = 0; column < 12; column++)
      {
        byte tile;

        if ((tile = tiles[index++]) < 0 || tile >= Game.tileImages.length ||
          rowY - Game.tileHeights[tile] > Game.viewHeight + rowOffset || (tileX =
          (column << 4) - shiftX) >= Game.viewWidth || Game.tileWidths[tile] +
          tileX < Game.cameraX)
        {
          continue;
        }

        g.drawImage(Game.tileImages[tile], Game.cameraX + tileX,
          Game.playBottom + rowOffset - rowY, 20);
      }
    }
  }

  final byte[] tiles;
  public int scale;
  boolean flat;
}
