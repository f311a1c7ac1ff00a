package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkerTest {
   @BeforeClass
   public static void host() {
      Emulator.startGame();
   }

   private static Path path(int[] xs, int[] ys, int[] pauses) {
      Path path = new Path(xs.length);
      for (int i = 0; i < xs.length; i++) {
         path.xs[i] = xs[i];
         path.ys[i] = ys[i];
         path.speeds[i] = 256;
         path.pauses[i] = pauses[i];
      }
      path.computeSegments();
      return path;
   }

   @Test
   public void walksAlongItsPathAndWaitsOutThePause() {
      // A 3,4 step is 5 long: 1280 in 8.8; moveSpeed 256 covers 256 a unit.
      Game.paths = new Path[]{path(new int[]{0, 30, 30}, new int[]{0, 40, 80}, new int[]{0, 50, 0})};
      assertEquals(1280 * 10, Game.paths[0].lengths[0]);
      Walker walker = new Walker(1, 0, 0, 0, 0, new SpriteTemplate(1, 10, 100, 256, 0, 0));
      walker.pathIndex = 0;

      walker.update(25, 256, 256);
      assertEquals(15 * 256, walker.x);
      assertEquals(20 * 256, walker.y);

      // Reaching the second point starts its pause of 50: 30 units of it are used here.
      walker.update(55, 256, 256);
      assertEquals(1, walker.pathIndex);
      assertEquals(20, walker.pauseRemaining);
      assertEquals(30 * 256, walker.x);
      assertEquals(40 * 256, walker.y);

      // The rest of the pause, then a quarter of the 40 long segment.
      walker.update(30, 256, 256);
      assertEquals(0, walker.pauseRemaining);
      assertEquals(50 * 256, walker.y);
   }

   @Test
   public void aKind10WalkerLandsAndMovesOnByTheOvershoot() {
      Game.paths = new Path[]{path(new int[]{0, 0, 0}, new int[]{0, 256, 512}, new int[]{0, 0, 0})};
      Walker walker = new Walker(10, 0, 0, 0, 0, new SpriteTemplate(1, 10, 100, 256, 0, 0));
      walker.pathIndex = 0;

      // Past a quarter of the 256 long segment it takes off for the next point, 96 units long.
      walker.update(65, 256, 256);
      assertEquals(0, walker.ghostPhase);
      walker.update(90, 256, 256);
      // It lands 6 units into this tick, and the 4 left move it 4 along the next segment.
      walker.update(10, 256, 256);
      assertEquals(-1, walker.ghostPhase);
      assertEquals(1, walker.pathIndex);
      assertEquals(260 * 256, walker.y);
   }
}
