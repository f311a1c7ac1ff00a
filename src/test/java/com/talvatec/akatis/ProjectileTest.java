/*
 * Tests Projectile movement in fixed point on a started game. Each test builds a shot at
 * 10000,10000 moving 17 a tick and checks x and y after update(4). Straight angles move the 68
 * step along one axis, angle -1 follows the target fields in whole steps plus a fraction, and
 * angle 270 adds a sideways wobble driven by phase.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProjectileTest {
   @BeforeClass
   public static void host() {
      Emulator.startGame();
   }

   /** Speed 10 scales by Game.scaleConst (440) to 17 units a tick; 4 ticks make a step of 68. */
   private static Projectile shot(int angle) {
      Projectile shot = new Projectile(false, 10000, 10000, angle, 10, 0, 10);
      assertEquals(17, shot.speed);
      return shot;
   }

   private static int startX() {
      // The expected x is the given 10000 less half of bulletWidthFixed[0].
      return 10000 - (Game.bulletWidthFixed[0] >> 1);
   }

   @Test
   public void straightShotsFollowTheirAngleWithYGrowingDownward() {
      Projectile up = shot(90);
      up.update(4);
      assertEquals(startX(), up.x);
      // Angle 90 moves up, so y falls by the whole step.
      assertEquals(10000 - 68, up.y);

      Projectile right = shot(0);
      right.update(4);
      assertEquals(startX() + 68, right.x);
      assertEquals(10000, right.y);
   }

   @Test
   public void steppedShotsTakeWholeStepsThenAFraction() {
      Projectile aimed = shot(-1);
      aimed.targetDx = 100;
      aimed.targetDy = -40;
      aimed.targetDist = 50;
      aimed.update(4);
      // 68 = one whole step of 50, then 18/50 of a step: (18 << 8) / 50 = 92, 92 * 100 >> 8 = 35.
      assertEquals(startX() + 100 + 35, aimed.x);
      assertEquals(10000 - 40 + (92 * -40 >> 8), aimed.y);
   }

   @Test
   public void wobblingShotsMoveSidewaysByTheSineChangeOnly() {
      Projectile wobble = shot(270);
      wobble.phase = 0;
      wobble.update(4);
      // The phase turns 4 * 90 = 360, one degree: sin(1) = 1144, and 1144 * 8 >> 8 = 35.
      assertEquals(360, wobble.phase);
      assertEquals(startX() + 35, wobble.x);
      assertEquals(10000 + 68, wobble.y);
   }
}
