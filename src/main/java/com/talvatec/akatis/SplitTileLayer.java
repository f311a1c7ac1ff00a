/*
 * Draws a tile map of 12-entry rows as two halves, each clipped to its half of the view. Entries 0
 * to 5 of a row are laid out from the left edge, and entries 6 to 11 are anchored to the right
 * edge. computeRows must run before draw, since draw uses the offsetX and visibleRows it sets.
 * Scroll math and flat mode follow the same pattern as the other tile layers, and the tile array
 * wraps so the map repeats.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public final class SplitTileLayer implements Layer
{
  public SplitTileLayer(byte[] tileData, int layerScale)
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

  public final void computeRows()
  {
    // Rounded 8-bit fixed-point column shift from scale over maxTileHeight; adding 128 rounds to the
    // nearest value.
    offsetX = 16 * ((scale << 8) / Game.maxTileHeight) + 128 >> 8;
    // Counts the 32-pixel steps needed to cover viewScale plus offsetX, rounded up below and
    // capped at 6 because each half holds six entries.
    visibleRows = Game.viewScale + offsetX >> 5;

    if ((Game.viewScale + offsetX & 31) != 0)
    {
      ++visibleRows;
    }

    if (visibleRows > 6)
    {
      visibleRows = 6;
    }
  }

  /**
   * For example, with halfWidth 40, position 10 returns 10, position 170 returns screenWidthScaled
   * - 22, and position 100 returns -1.
   */
  public final int mapX(int position)
  {
    // Positions within halfWidth of either side map to screen edges; middle positions return -1.
    return position < Game.halfWidth ? position :
      position >= 192 - Game.halfWidth ? Game.screenWidthScaled - (192 - position) : -1;
  }

  public final void draw(Graphics g, int position)
  {
    int scrolled;
    int rowOffset = (scrolled = position * scale >> 16) & 31;
    int firstRow = scrolled >> 5;
    int shiftX = flat ? Game.cameraXPixels - Game.scaleSum :
      Game.cameraLimit * scale + 32768 >> 16;
    // left half of the screen
    g.setClip(Game.cameraX, Game.hudTop, Game.viewScale >> 1, Game.viewHeight);

    for (int row = 1; row <= Game.rowCount; row++)
    {
      int index;

      if ((index = (firstRow + row - 1) * 12) >= tiles.length)
      {
        index %= tiles.length;
      }

      int rowY = row << 5;

      for (int column = 0; column < visibleRows; column++)
      {
        byte tile;

        if ((tile = tiles[index++]) < 0 || tile >= Game.tileImages.length ||
          rowY - Game.tileHeights[tile] > Game.viewHeight + rowOffset)
        {
          continue;
        }

        int tileX = (column << 4) - offsetX - shiftX;
        g.drawImage(Game.tileImages[tile], Game.cameraX + tileX, Game.playBottom +
          rowOffset - rowY, 20);
      }
    }

    // right half of the screen
    g.setClip(Game.cameraX + (Game.viewScale >> 1), Game.hudTop, Game.viewScale >> 1,
      Game.viewHeight);

    for (int row = 1; row <= Game.rowCount; row++)
    {
      int index;

      if ((index = (firstRow + row - 1) * 12 + 6) >= tiles.length)
      {
        index %= tiles.length;
      }

      int rowY = row << 5;

      for (int column = 6; column < 12; column++)
      {
        byte tile;

        if ((tile = tiles[index++]) < 0 || tile >= Game.tileImages.length)
        {
          continue;
        }

        int tileX;

        // Right-half x counts back from the right edge, so column 11 sits 16 pixels left of
        // viewScale + offsetX - shiftX. Tiles ending left of the quarter-width mark are skipped.
        if ((tileX = Game.viewScale + offsetX - shiftX - (12 - column << 4)) >=
          Game.viewWidth || Game.tileWidths[tile] + tileX < Game.cameraX +
          (Game.viewScale >> 2) || rowY - Game.tileHeights[tile] >
          Game.viewHeight + rowOffset)
        {
          continue;
        }

        g.drawImage(Game.tileImages[tile], Game.cameraX + tileX, Game.playBottom +
          rowOffset - rowY, 20);
      }
    }
  }

  final byte[] tiles;
  public int scale;
  int offsetX;
  int visibleRows;
  boolean flat;
}
