/*
 * Walks the main menu with the phone keys: up from the first item wraps to exit, fire on the first
 * item opens the game page at offset 5, down skips the hidden continue row when no save exists,
 * and back returns to offset 0 on the menu screen.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.BACK;
import static com.talvatec.akatis.Emulator.DOWN;
import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.UP;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
   @Test
   public void movesWithWrapAndSkipsHiddenItemsOpensAndLeavesPages() {
      Emulator.menu();
      press(UP);
      assertEquals("up from the first item wraps to exit", 4, getInt("menuIndex"));
      press(DOWN);
      assertEquals(0, getInt("menuIndex"));

      press(FIRE);
      assertEquals("play opens the game page", 5, getInt("menuOffset"));
      // Without a save the continue item (row 1) is hidden, so down goes from new game to arcade.
      assertEquals(-1, ((int[]) Emulator.get("menuLabels"))[6]);
      press(DOWN);
      assertEquals(2, getInt("menuIndex"));
      press(UP);
      assertEquals(0, getInt("menuIndex"));

      press(BACK);
      assertEquals(0, getInt("menuOffset"));
      assertEquals(2, getInt("screenState"));
   }
}
