package com.talvatec.akatis;

public final class Car
{
  public Car(boolean isReversed, int startX, int startY, int direction, int
    baseSpeed, int laneIndex, int variantIndex)
  {
    angle = -1;
    distance = 0;
    reversed = isReversed;
    x = startX;
    y = startY;
    speed = baseSpeed * Game.speedMul >> 8;
    trackIndex = direction;
    lane = laneIndex;
    variant = variantIndex;
    // The lane value indexes the per-sprite tables, so it must be a valid index into frameCounts
    // and laneWidths.
    frameCount = Game.frameCounts[lane];
    // Centres the car on startX by moving back half its width.
    x -= Game.laneWidths[lane] >> 1;
  }

  public final void advance(int ticks)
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
    if (angle >= 0)
    {
      // A non-negative angle selects the wobble mode, in which only the sine change moves x and y
      // moves straight.
      int oldSin = MathUtil.sin(angle >> 8);
      angle += ticks * 90;

      // The angle carries 8 fraction bits, so 92160 is 360 << 8 and the angle wraps at a full
      // turn.
      while (angle >= 92160)
      {
        angle -= 92160;
      }

      int newSin = MathUtil.sin(angle >> 8);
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

    if (trackIndex >= 0)
    {
      // With a track direction set, the car moves along that angle; the sine is subtracted because
      // screen y grows downward.
      x += MathUtil.cos(trackIndex) * step >> 16;
      y -= MathUtil.sin(trackIndex) * step >> 16;
      return;
    }

    // Whole steps are taken first, then the remainder as an 8-bit fraction; for example a step of
    // 300 with a length of 256 makes one full step plus 44/256 of another.
    for (; step > stepLength; step -= stepLength)
    {
      x += stepX;
      y += stepY;
    }

    int fraction = (step << 8) / stepLength;
    x += fraction * stepX >> 8;
    y += fraction * stepY >> 8;
  }

  final void setStep(int deltaX, int deltaY, int length, int ticks)
  {
    // Clearing trackIndex switches advance to the stepX/stepY mode.
    trackIndex = -1;
    stepX = deltaX;
    stepY = deltaY;
    stepLength = length;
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
  public int angle;
  public int lane;
  public int variant;
  public boolean reversed;
  public int frame;
  final int frameCount;
  public int frameTick;
  public int trackIndex;
  public int distance;
  public int stepX;
  public int stepY;
  public int stepLength;
}
