/*
 * Holds a waypoint path as parallel arrays sized by count. After xs and ys are filled,
 * computeDeltas derives each segment's step and fixed-point length, and the final entry copies the
 * one before it.
 */
package com.talvatec.akatis;

public final class PathData
{
  public PathData(int count)
  {
    xs = new int[count];
    ys = new int[count];
    dx = new int[count];
    dy = new int[count];
    speeds = new int[count];
    pauses = new int[count];
    segLength = new int[count];
    last = count - 1;
  }

  public final void computeDeltas()
  {
    for (int index = 0; index < last; index++)
    {
      dx[index] = xs[index + 1] - xs[index];
      dy[index] = ys[index + 1] - ys[index];
      // The squared Euclidean length goes through Util.sqrt, then the shift stores the result with
      // 8 fraction bits.
      segLength[index] = Util.sqrt(dx[index] * dx[index] + dy[index] * dy[index]
        ) << 8;
    }

    // Needs a count of at least 2, since last - 1 must be a valid index.
    dx[last] = dx[last - 1];
    dy[last] = dy[last - 1];
    segLength[last] = segLength[last - 1];
  }

  public final int[] xs;
  public final int[] ys;
  public final int[] speeds;
  public final int[] pauses;
  public final int[] segLength;
  public final int[] dx;
  public final int[] dy;
  public final int last;
}
