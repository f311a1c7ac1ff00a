/*
 * Checks the arcade path from the main menu: with a stored record unlocking level 2 on difficulty
 * 1, a run of menu choices reaches screen 11 in arcade mode with 4500 to spend, and buying a
 * weapon there changes that sum before play starts on level 2 with the new weapon.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest {
   @Test
   public void arcadeTakesADifficultyAPageTheShopWithTheLevelsBudgetThenPlays() {
      Emulator.menu();
      // Story play has unlocked level 2 on difficulty 1.
      RecordStorage.writeRecord("Akatis_arcade_levels", new byte[]{0, 2, 0});
      Play.choose(0);
      Play.choose(7);
      Play.choose(36);
      Play.page(2);
      waitForScreen(11, 10000);
      assertTrue((Boolean) Emulator.get("arcadeMode"));
      assertEquals(4500, getInt("score"));

      // Weapon 1 for 1800, with weapon 0's 1000 back.
      Play.choose(20);
      Play.choose(25);
      Play.choose(27);
      // 4500 - 1800 + 1000 = 3700.
      assertEquals(3700, getInt("score"));
      Play.choose(29);
      Play.choose(24);
      waitForScreen(4, 15000);
      assertEquals(2, getInt("levelIndex"));
      assertEquals(1, getInt("equippedWeapon"));
   }
}
