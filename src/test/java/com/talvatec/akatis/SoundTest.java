package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.DOWN;
import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
   /** What the game reads at its start, in the initializer of soundOn. */
   private static String stored() {
      return RecordStorage.getInstance().readString("Akatis_sound", "true");
   }

   private static int soundLabel() {
      return ((int[]) Emulator.get("menuLabels"))[30];
   }

   @Test
   public void switchesSoundOffAndOnAndKeepsTheChoice() {
      Emulator.menu();
      assertEquals("on at the first start", 26, soundLabel());
      press(DOWN);
      press(FIRE);
      assertEquals(30, getInt("menuOffset"));

      // Choosing the item switches the sound and goes back to the main menu.
      press(FIRE);
      assertEquals(25, soundLabel());
      assertEquals(false, Emulator.get("soundOn"));
      assertEquals("false", stored());
      assertEquals(0, getInt("menuOffset"));

      press(DOWN);
      press(FIRE);
      press(FIRE);
      assertEquals(26, soundLabel());
      assertEquals("true", stored());
   }
}
