package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopPurchaseTest {
   @Test
   public void theEarnedScoreBuysSellsAndFallsShort() {
      Play.firstLevel();
      int earned = getInt("score");
      assertTrue(earned > 0 && earned + 1000 < 1800);

      // Weapon 1 costs 1800: not enough, even with weapon 0's 1000 back.
      Play.choose(20);
      Play.choose(25);
      assertEquals(1, getInt("shopWeapon"));
      Play.choose(27);
      waitForScreen(16, 5000);
      waitForScreen(11, 5000);
      assertEquals(0, getInt("equippedWeapon"));
      assertEquals(earned, getInt("score"));

      // Selling weapon 0 refunds its price.
      Play.choose(28);
      assertEquals(-1, getInt("equippedWeapon"));
      assertEquals(earned + 1000, getInt("score"));

      // Secondary weapon 12 costs 1000.
      Play.choose(29);
      Play.choose(21);
      Play.choose(25);
      Play.choose(27);
      assertEquals(12, getInt("equippedSideGun"));
      assertEquals(earned, getInt("score"));

      // The next level with no main weapon, to its last life: the results screen refunds only
      // what is equipped, then opens the score table.
      Play.choose(29);
      Play.choose(24);
      Play.choose(10);
      Play.level(1);
      Emulator.set("livesLeft", 0);
      Emulator.set("health", 1);
      waitForScreen(19, 90000);
   }
}
