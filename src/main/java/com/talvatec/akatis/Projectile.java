package com.talvatec.akatis;

public final class Projectile
{
  public Projectile(boolean isReversed, int startX, int startY, int direction, int
    baseSpeed, int laneIndex, int variantIndex)
  {
    phase = -1;
    distance = 0;
    hostile = isReversed;
    x = startX;
    y = startY;
    speed = baseSpeed * Game.scaleConst >> 8;
    angle = direction;
    type = laneIndex;
    damage = variantIndex;
    // The type value indexes the per-sprite tables, so it must be a valid index into animFrames
    // and bulletWidthFixed.
    frameCount = Game.animFrames[type];
    // Centres the car on startX by moving back half its width.
    x -= Game.bulletWidthFixed[type] >> 1;
  }

  public final void update(int ticks)
  {
    if (frameCount > 1)
    {
      frameTick += ticks;
      distance += ticks;
      // One animation frame advances per 32 ticks; the leftover ticks carry over through
      // frameTick.
      frame += frameTick >> 5;
      frameTick &= 31;

      while (frame >= frameCount)
      {
        frame -= frameCount;
      }
    }

    // sideways wobble driven by a sine wave
    if (phase >= 0)
    {
      // A non-negative phase selects the wobble mode, in which only the sine change moves x and y
      // moves straight.
      int oldSin = Util.sin(phase >> 8);
      phase += ticks * 90;

      // The phase carries 8 fraction bits, so 92160 is 360 << 8 and the phase wraps at a full
      // turn.
      while (phase >= 92160)
      {
        phase -= 92160;
      }

      int newSin = Util.sin(phase >> 8);
      // Only the change in the sine is applied, so the sideways offset stays bounded as the car
      // moves.
      x += (newSin - oldSin) * 8 >> 8;
      y += ticks * speed;
      return;
    }

    int step;

    if ((step = ticks * speed) == 0)
    {
      return;
    }

    if (angle >= 0)
    {
      // With a track direction set, the car moves along that angle; the sine is subtracted because
      // screen y grows downward.
      x += Util.cos(angle) * step >> 16;
      y -= Util.sin(angle) * step >> 16;
      return;
    }

    // Whole steps are taken first, then the remainder as an 8-bit fraction; for example a step of
    // 300 with a length of 256 makes one full step plus 44/256 of another.
    for (; step > targetDist; step -= targetDist)
    {
      x += targetDx;
      y += targetDy;
    }

    int fraction = (step << 8) / targetDist;
    x += fraction * targetDx >> 8;
    y += fraction * targetDy >> 8;
  }

  final void setStep(int deltaX, int deltaY, int length, int ticks)
  {
    // Clearing angle switches update to the targetDx/targetDy mode.
    angle = -1;
    targetDx = deltaX;
    targetDy = deltaY;
    targetDist = length;
    int step;

    // A move that reaches or passes the segment length is capped at one whole delta.
    if ((step = ticks * speed) >= length)
    {
      x += deltaX;
      y += deltaY;
      return;
    }

    int fraction = (step << 8) / length;
    x += fraction * deltaX >> 8;
    y += fraction * deltaY >> 8;
  }

  public int x;
  public int y;
  public int speed;
  public int phase;
  public int type;
  public int damage;
  public boolean hostile;
  public int frame;
  final int frameCount;
  public int frameTick;
  public int angle;
  public int distance;
  public int targetDx;
  public int targetDy;
  public int targetDist;
}
