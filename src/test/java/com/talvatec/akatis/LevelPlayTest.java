/*
 * Plays level 0 of a story game at difficulty 1 with extra equipment set, and checks movement,
 * shooting by both sides, enemy motion, damage and a health pickup, then the unlock and save at
 * the level's end. hold presses a key for a while and returns how far cameraOffsetX moved. The
 * main loop samples projectiles and enemies every 15 ms while screenState is 4, recording what it
 * saw in flags that are asserted once play ends.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.RIGHT;
import static com.talvatec.akatis.Emulator.LEFT;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LevelPlayTest {
   /**
    * Positive results mean the camera moved right, negative left; the 100 ms pause after release
    * lets the last movement finish before the offset is read.
    */
   private static int hold(int key, int millis) {
      int before = getInt("cameraOffsetX");
      Game.getInstance().keyPressed(key);
      Emulator.pause(millis);
      Game.getInstance().keyReleased(key);
      Emulator.pause(100);
      return getInt("cameraOffsetX") - before;
   }

   @Test
   public void aLevelIsPlayedToItsEndThenTheNextIsUnlockedAndSaved() {
      Play.newStoryGame(1);
      // Bought earlier: secondary weapon 12, one orbital and drone 1 beside main weapon 0.
      set("equippedSideGun", 12);
      set("equippedOrbitals", 0);
      set("equippedDrone", 1);
      Play.level(0);

      assertTrue(hold(RIGHT, 300) > 0);
      assertTrue(hold(LEFT, 300) < 0);

      Set<Integer> ownShots = new HashSet<Integer>();
      boolean enemyShot = false;
      boolean enemyMoved = false;
      boolean hurt = false;
      boolean restored = false;
      Walker watched = null;
      int watchedY = 0;
      while (getInt("screenState") == 4) {
         for (Object o : Play.projectiles()) {
            Projectile shot = (Projectile) o;
            // Hostile shots of type 34 do not count as enemy fire here.
            if (shot != null && shot.hostile && shot.type != 34) {
               enemyShot = true;
            } else if (shot != null && !shot.hostile) {
               ownShots.add(shot.type);
            }
         }
         Walker[] enemies = (Walker[]) Emulator.get("enemies");
         for (Walker enemy : enemies) {
            // The first enemy with a type below 64 and a path index of 0 or more is picked once
            // and kept, so enemyMoved compares that one enemy with the y it had when first seen.
            if (watched == null && enemy != null && enemy.type < 64 && enemy.pathIndex >= 0) {
               watched = enemy;
               watchedY = enemy.y;
            }
         }
         enemyMoved |= watched != null && watched.y != watchedY;
         int health = getInt("health");
         // restored needs hurt from an earlier sample, so a health of 100 seen before any damage
         // does not count; swapping these two lines would let a single sample set both.
         restored |= hurt && health == 100 && getInt("flashType") == 3;
         hurt |= health < 100;
         Emulator.pause(15);
      }
      // The loop leaves on any screen other than play; 27 is the one expected right after the
      // level.
      assertEquals(27, getInt("screenState"));
      // main weapon, drone 1 (pattern 3), secondary weapon, orbital
      assertTrue(ownShots.toString(), ownShots.containsAll(java.util.Arrays.asList(0, 5, 12, 14)));
      assertTrue(enemyMoved);
      assertTrue(enemyShot);
      assertTrue(getInt("score") >= 200);
      assertTrue("a pickup restores health", restored);

      Emulator.waitForScreen(11, 15000);
      // A 1 here and in slot 1 of the stored levels shows level 1 unlocked for difficulty 1.
      assertEquals(1, ((byte[]) Emulator.get("saveBuffer"))[1]);
      assertArrayEquals(new byte[]{0, 1, 0}, Play.record("Akatis_story_levels"));
      byte[] save = Play.record("Akatis_game_1");
      assertEquals(8, save.length);
      // The 8-byte form is the end-of-level save; its bytes 1 and 2 hold the score big-endian.
      assertEquals(getInt("score"), ((save[1] & 0xff) << 8) + (save[2] & 0xff));
   }
}
