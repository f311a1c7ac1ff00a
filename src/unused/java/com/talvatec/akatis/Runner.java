/*
 * Moves an entity that is either fixed to the ground beside a layer or follows a PathData path
 * with per-waypoint pauses and speeds. start places it, then advance moves it by a tick count.
 * advance accumulates travel through segments in 8-bit fixed point and scales the result by scaleX
 * and scaleY into x and y. Type 9 owns three child runners on the same path, type 10 jumps to
 * ghost points after a countdown, and types from 20 on loop their path.
 */
package com.talvatec.akatis;

import java.io.PrintStream;

public final class Runner
{
  public Runner(int runnerType, int laneValue, int pathNumber, int startDistance,
    int startDy, TrackInfo info)
  {
    pathIndex = -1;
    hitTimer = -1;
    phase = 0;
    ghostCountdown = -1;
    type = runnerType;
    template = info;
    lane = laneValue;
    distance = startDistance;
    dy = startDy;
    speedBase = info.speed;

    // Tier 16 and up copies the bonus into altitudeBase; lower tiers set altitude to -1 instead.
    if (info.tier >= 16)
    {
      altitudeBase = info.bonus;
    }
    else
    {
      altitude = -1;
    }

    if (pathNumber < Game.paths.length)
    {
      path = Game.paths[pathNumber];
    }
    else
    {
      path = null;
    }

    if (type == 9)
    {
      children = new Runner[3];
      // Each child gets type 59 and the same lane, path and start values; start later staggers
      // their pauses.
      children[0] = new Runner(59, lane, pathNumber, distance, dy, info);
      children[1] = new Runner(59, lane, pathNumber, distance, dy, info);
      children[2] = new Runner(59, lane, pathNumber, distance, dy, info);
    }

    if (type == 19)
    {
      payload = new byte[2];
      distance = 0;
    }
  }

  /**
   * Builds a runner with no path or template that carries a data payload, so advance only pins y
   * to the ground line.
   */
  public Runner(int runnerType, int laneValue, byte[] data)
  {
    pathIndex = -1;
    hitTimer = -1;
    phase = 0;
    ghostCountdown = -1;
    type = runnerType;
    template = null;
    path = null;
    lane = laneValue;
    payload = data;
  }

  final void start(int scaleX, int scaleY, int scroll, int elapsed)
  {
    if (path == null)
    {
      if (type == 17)
      {
        // Type 17 maps through the last layer and other types through the second to last, so
        // pathless runners other than type 17 need at least two layers.
        x = Game.layers[Game.layers.length - 1].mapX(distance) << 8;
        y = Game.groundY - lane << 8;
      }
      else
      {
        x = Game.layers[Game.layers.length - 2].mapX(distance) << 8;
        y = Game.groundY - lane << 8;
      }
      pathIndex = 0;
    }
    else
    {
      if (type == 10)
      {
        vy = -32768;
        vx = -32768;
        y = -32768;
        x = -32768;
        ghostCountdown = 0;
        // Ghost x is distance over 192 in 8-bit fixed point; for example, distance 96 gives 128.
        ghostX = (distance << 8) / 192;
        ghostY = dy + path.ys[0];
        PrintStream out = System.out;
        StringBuffer message = new StringBuffer();
        out.println((message.append("Activating; fxGhost: ").append(ghostX).append
          (", fyGhost: ").append(ghostY).append(", dx: ").append(distance).append
          (", dy: ").append(dy).append(" bgPos: ").append(lane).append(", p.x[0]: ").
          append(path.xs[0]).append(", p.y[0]:").append(path.ys[0]).append
          (", p.dx[0]: ").append(path.dx[0]).append(", p.dy[0]: ").append(path.dy[0]).
          toString()));
      }
      else
      {
        x = vx = (distance << 8) / 192;
        y = vy = (dy - Game.laneOffsets[type] << 16) / scaleY >> 8;
      }

      pathIndex = 0;
      pauseLeft = path.pauses[0];

      if (type == 9)
      {
        // children follow the same path, each delayed a bit more
        for (int child = 0; child < 3; child++)
        {
          children[child].vx = vx;
          children[child].vy = vy;
          children[child].x = x;
          children[child].y = y;
          children[child].pathIndex = pathIndex;
          // Children wait 32, 64 and 96 ticks before moving.
          children[child].pauseLeft = 32 * (child + 1);
        }
      }

      int startOffset = lane - Game.laneOffsets[type] - scaleY - (scroll *
        Game.pathRange >> 16);
      // Catches up on time already passed: elapsed minus the ticks matching startOffset. The long
      // cast keeps startOffset << 16 from overflowing an int.
      this.advance(elapsed - (int)(((long)startOffset << 16) / Game.pathRange),
        scaleX, scaleY);
    }
  }

  final void advance(int ticks, int scaleX, int scaleY)
  {
    if (path == null)
    {
      y = Game.groundY - lane << 8;
    }
    else
    {
      if (children != null)
      {
        children[0].advance(ticks, scaleX, scaleY);
        children[1].advance(ticks, scaleX, scaleY);
        children[2].advance(ticks, scaleX, scaleY);
      }
      else if (ghostCountdown >= 0)
      {
        // The ghost waits 96 ticks, then jumps to the ghost point, carries the excess ticks into
        // normal movement and moves on to the next waypoint.
        ghostCountdown += ticks;

        if (ghostCountdown >= 96)
        {
          ticks = ghostCountdown - 96;
          ghostCountdown = -1;
          segTimer = 0;
          vx = ghostX;
          vy = ghostY;
          x = vx * scaleX;
          y = vy * scaleY;

          if (pathIndex >= path.last)
          {
            return;
          }

          ++pathIndex;
          pauseLeft = path.pauses[pathIndex];
        }
      }

      // A pause consumes ticks first; for example, pauseLeft 10 with 25 ticks leaves 15 ticks to
      // travel.
      if (pauseLeft > 0)
      {
        if (pauseLeft > ticks)
        {
          pauseLeft -= ticks;
          ticks = 0;
        }
        else
        {
          ticks -= pauseLeft;
          pauseLeft = 0;
        }
      }

      int travel = ticks * template.mult * path.speeds[pathIndex] >> 8;
      int segmentLeft;

      // Each pass finishes the current segment, adds its delta to vx and vy, and moves to the next
      // waypoint. At the last waypoint, types below 20 stay on that index and keep adding its
      // delta.
      for (segmentLeft = path.segLength[pathIndex] - segTimer; travel > segmentLeft;
        segmentLeft = path.segLength[pathIndex])
      {
        travel -= segmentLeft;
        vx += path.dx[pathIndex];
        vy += path.dy[pathIndex];

        if (pathIndex < path.last || type >= 20)
        {
          ++pathIndex;

          // types from 20 on loop around their path
          if (type >= 20 && pathIndex >= path.last)
          {
            pathIndex -= path.last;
          }

          pauseLeft = path.pauses[pathIndex];

          if (pauseLeft > 0)
          {
            int pauseTicks;

            // A pause reached mid-step turns leftover travel back into ticks. Ticks beyond the
            // pause become travel again; otherwise the pause shrinks and travel stops.
            if ((pauseTicks = (travel << 8) / (template.mult * path.speeds[pathIndex]))
              > pauseLeft)
            {
              pauseTicks -= pauseLeft;
              pauseLeft = 0;
              travel = pauseTicks * template.mult * path.speeds[pathIndex] >> 8;
            }
            else
            {
              pauseLeft -= pauseTicks;
              travel = 0;
            }
          }
        }

        segTimer = 0;
      }

      segTimer += travel;

      // Type 10 picks a new ghost point one waypoint ahead once segTimer passes a quarter of
      // segmentLeft. At the path end the point goes to -32768.
      if (type == 10 && ghostCountdown < 0 && segmentLeft >> 2 < segTimer)
      {
        ghostCountdown = 0;

        if (pathIndex < path.last)
        {
          ghostX += path.dx[pathIndex];
          ghostY += path.dy[pathIndex];
        }
        else
        {
          ghostY = -32768;
          ghostX = -32768;
        }
      }

      // ticks is reused as the 8-bit fraction of the segment covered; for example, segTimer 640 of
      // length 1280 gives 128, half way.
      ticks = (segTimer << 8) / path.segLength[pathIndex];
      x = ((vx << 8) + ticks * path.dx[pathIndex]) * scaleX >> 8;
      y = ((vy << 8) + ticks * path.dy[pathIndex]) * scaleY >> 8;
    }
  }

  public int lane;
  public int type;
  public int distance;
  public int dy;
  final TrackInfo template;
  public int altitude;
  public int altitudeBase;
  public int speedBase;
  final PathData path;
  public int pathIndex;
  int vx;
  int vy;
  int segTimer;
  int pauseLeft;
  public int x;
  public int y;
  public int hitTimer;
  public int phase;
  public Runner[] children;
  public int ghostX;
  public int ghostY;
  public int ghostCountdown;
  public byte[] payload;
}
