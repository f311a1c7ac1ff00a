/*
 * Plays level 0 of a new story game and forces deaths by setting health to 1, then checks that a
 * lost life respawns the ship and that losing the last one leads to name entry on screen 19 and a
 * saved high-score row. Fields are written straight into Game through Emulator.set, so the test
 * does not depend on enemies doing the damage.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.RIGHT;
import static com.talvatec.akatis.Emulator.UP;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.set;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static com.talvatec.akatis.Emulator.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathAndLivesTest {
   @Test
   public void aLostLifeRespawnsAndTheLastEndsInTheScoreEntry() {
      Play.newStoryGame(0);
      Play.level(0);
      set("health", 1);
      waitUntil("a life lost", () -> getInt("livesLeft") == 2, 40000);
      // deathTimer returning to -1 marks the respawn as done; only then are the restored health
      // and the play screen checked.
      waitUntil("the respawn", () -> getInt("deathTimer") == -1, 5000);
      assertEquals(200, getInt("health"));
      assertEquals(4, getInt("screenState"));

      set("score", 5000);
      set("livesLeft", 0);
      set("health", 1);
      waitForScreen(19, 60000);
      // 5000 and the main weapon's price beat the third entry, 6000, or the fourth, 5000.
      int row = getInt("lastSelected");
      assertTrue(row == 2 || row == 3);

      // Right steps the letter under the cursor, up moves the cursor on, and stops on the last.
      press(RIGHT);
      press(UP);
      press(RIGHT);
      press(RIGHT);
      // Eight ups take the cursor past the end of the eight-character name; it stays at 7, and the
      // slots never changed stay blank in the saved name.
      for (int i = 0; i < 8; i++) {
         press(UP);
      }
      assertEquals(7, getInt("selectedScroll"));
      Emulator.pause(300);
      press(FIRE);
      waitForScreen(2, 10000);

      // The table is reloaded from the record store, so the checks read what was saved rather than
      // the table in memory.
      HighScoreTable.getInstance().loadEntries();
      HighScoreEntry entry = HighScoreTable.getInstance().getEntry(row);
      assertEquals("bb      ", entry.getName());
      assertTrue(entry.getScore() >= 6000);
      // The rank is the difficulty the game was started with, newStoryGame(0).
      assertEquals(0, entry.getRank());
   }
}
