/*
 * Checks that starting a new story game over an existing save asks first on screen 36: # (HELP)
 * returns to the menu and keeps Akatis_game_1, while * (BACK) deletes it, resets the stored levels
 * to {0, 0, 0} and saveBuffer[1] to 0, and goes on to the difficulty page at offset 35.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.BACK;
import static com.talvatec.akatis.Emulator.HELP;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NewGameOverSaveTest {
   @Test
   public void aNewGameOverASaveAsksThenWipesTheSaveAndUnlockedLevels() {
      Play.firstLevel();
      Play.choose(24);
      Play.choose(13);
      // # keeps the save.
      Play.choose(5);
      waitForScreen(36, 5000);
      press(HELP);
      waitForScreen(2, 5000);
      assertNotNull(Play.record("Akatis_game_1"));

      // The same choice reaches the prompt again because the save was kept.
      Play.choose(5);
      waitForScreen(36, 5000);
      press(BACK);
      Emulator.waitUntil("the difficulties", () -> getInt("screenState") == 2 && getInt("menuOffset") == 35, 5000);
      assertNull(Play.record("Akatis_game_1"));
      assertArrayEquals(new byte[]{0, 0, 0}, Play.record("Akatis_story_levels"));
      assertEquals(0, ((byte[]) Emulator.get("saveBuffer"))[1]);
   }
}
