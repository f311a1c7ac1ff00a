/*
 * Plays the first level through to the shop and sells the main weapon there. It then takes menu
 * items 29, 24 and 12 to replay, and checks that level 0 restarts with weapon 0 and score 0.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.BACK;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplayTest {
   @Test
   public void aReplayStartsTheLevelWithTheEquipmentAndScoreItBeganWith() {
      Play.firstLevel();
      // Sell the main weapon, then leave the shop for the level menu and replay.
      Play.choose(20);
      Play.choose(28);
      assertEquals(-1, getInt("equippedWeapon"));
      Play.choose(29);
      Play.choose(24);
      Play.choose(12);
      // Screen 102 comes first here, and BACK moves past it into play.
      waitForScreen(102, 10000);
      press(BACK);
      waitForScreen(4, 10000);
      assertEquals(0, getInt("levelIndex"));
      assertEquals(0, getInt("equippedWeapon"));
      assertEquals(0, getInt("score"));
   }
}
