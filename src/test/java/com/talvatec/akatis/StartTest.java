package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
   @Test
   public void showsTheSplashesThenTheMainMenu() {
      Emulator.startGame();
      // ge.png while the resources load, then start.png; both flat placeholders, centred.
      Emulator.waitUntil("first splash", () -> pixel(88, 110) == 0x304060, 3000);
      assertEquals(31, getInt("screenState"));
      Emulator.waitForScreen(0, 3000);
      Emulator.waitUntil("second splash", () -> pixel(88, 110) == 0x182038, 3000);
      Emulator.waitForScreen(2, 5000);
      assertEquals(0, getInt("menuOffset"));
      assertEquals(0, getInt("menuIndex"));
      // The menu column: the selected first row is lit (mact.png), the second is not (m.png).
      assertEquals(0x4060a0, pixel(98, 33));
      assertEquals(0x283040, pixel(98, 53));
      assertFalse((Boolean) Emulator.get("errorShown"));
   }
}
