/*
 * Common interface for scrolling tile layers: map a position to a screen x, draw at a scroll
 * position, and force flat mode.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public interface Layer
{
  int mapX(int position);

  void draw(Graphics g, int position);

  void setFlat();
}
