/*
 * Opens the high-score screen from the main menu's game page and checks three rows of the default
 * table and that no error was shown, then presses fire to return to the menu, landing back on the
 * game page at offset 5.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.DOWN;
import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HighScoreTest {
   @Test
   public void showsTheDefaultTableThenReturnsToTheMenu() {
      Emulator.menu();
      press(FIRE);
      // new game, (continue is hidden), arcade, high scores
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitForScreen(19, 5000);

      HighScoreTable table = HighScoreTable.getInstance();
      assertEquals(8, table.getCount());
      // Each row shows its name, the name of its difficulty and its score.
      assertEquals("ghost easy 10000", table.getEntry(0).toString());
      assertEquals("sam normal 6000", table.getEntry(2).toString());
      assertEquals("unknown hard 1000", table.getEntry(7).toString());
      assertFalse((Boolean) Emulator.get("errorShown"));

      press(FIRE);
      waitForScreen(2, 5000);
      assertEquals("back on the game page", 5, getInt("menuOffset"));
   }
}
