/*
 * Plain record of hit counts and completion; lastHit starts at -1 and finished at false.
 */
package com.talvatec.akatis;

public final class Progress
{
  public Progress()
  {
    lastHit = -1;
    finished = false;
  }

  public int hits;
  public int lastHit;
  public int total;
  public boolean finished;
}
