package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.DOWN;
import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ShopTest {
   private static boolean shotOfType(int type) {
      for (Projectile shot : (Projectile[]) Emulator.get("projectiles")) {
         if (shot != null && shot.type == type) {
            return true;
         }
      }

      return false;
   }

   @Test
   public void opensFromTheLevelMenuStepsThroughUnlockedWeaponsAndFiresThem() {
      Emulator.menu();
      // play, new game (no save: it wipes the progress), easy
      press(FIRE);
      press(FIRE);
      press(FIRE);
      assertEquals("the level menu", 10, getInt("menuOffset"));
      // As if levels up to 2 had been won on easy: weapons 0, 1, 3 and 4 are for sale.
      Emulator.set("saveBuffer", new byte[]{2, 0, 0});
      press(DOWN);
      press(FIRE);
      waitForScreen(11, 5000);
      assertEquals("the shop", 20, getInt("menuOffset"));
      press(FIRE);
      waitForScreen(11, 5000);
      assertEquals("the weapon page", 25, getInt("menuOffset"));
      assertEquals("a new game starts with weapon 0", 0, getInt("shopWeapon"));

      // next (row 0), then previous (row 1) twice: the second wraps to the last unlocked weapon.
      press(FIRE);
      assertEquals(1, getInt("shopWeapon"));
      press(DOWN);
      press(FIRE);
      assertEquals(0, getInt("shopWeapon"));
      press(FIRE);
      assertEquals(4, getInt("shopWeapon"));
      // Weapon 4 fires shots of type 5 from the preview ship.
      Emulator.waitUntil("a shot of weapon 4", () -> shotOfType(5), 2000);
      assertFalse((Boolean) Emulator.get("errorShown"));
   }
}
