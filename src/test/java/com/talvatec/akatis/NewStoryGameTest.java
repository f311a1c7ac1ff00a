/*
 * Starts a story game at difficulty 2 and checks the page picker: page 0 is selected and unlocked,
 * page 1 can be shown but not started, and page 0 leads through the intro message on screen 22
 * into play on level 0 with 50 health and 3 lives. Page numbers are compared as pixel masks read
 * from the drawn screen, so the checks depend on where the number is drawn.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.LEFT;
import static com.talvatec.akatis.Emulator.RIGHT;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static com.talvatec.akatis.Emulator.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NewStoryGameTest {
   @Test
   public void aNewGameTakesItsDifficultyThenAnUnlockedPageThenTheIntroThenPlays() {
      Play.newStoryGame(2);
      assertEquals(2, getInt("difficulty"));
      assertEquals(0, getInt("selectedPage"));
      boolean[] number = number();
      assertTrue("page 0 shows a number", Arrays.toString(number).contains("true"));

      // Page 1 is locked: it shows, but fire does not start it.
      press(RIGHT);
      waitUntil("page 1", () -> getInt("selectedPage") == 1, 5000);
      Emulator.pause(100);
      // Comparing masks shows that the drawing changed, not only selectedPage.
      assertFalse("page 1 shows another number", Arrays.equals(number, number()));
      press(FIRE);
      Emulator.pause(300);
      // Fire on a locked page leaves the game on screen 34; the 300 ms pause gives it time to
      // switch screens if it were going to.
      assertEquals(34, getInt("screenState"));
      press(LEFT);
      waitUntil("page 0", () -> getInt("selectedPage") == 0, 5000);

      press(FIRE);
      waitForScreen(22, 10000);
      assertEquals(0, getInt("messageIndex"));
      press(FIRE);
      waitForScreen(4, 10000);
      assertEquals(0, getInt("levelIndex"));
      assertEquals(50, getInt("health"));
      assertEquals(3, getInt("livesLeft"));
   }

   /** Which pixels of the page number's 15 x 11 cell differ from its top left one. */
   private static boolean[] number() {
      boolean[] glyph = new boolean[15 * 11];
      for (int i = 0; i < glyph.length; i++) {
         // i % 15 is the column and i / 15 the row, so i = 16 is pixel (75, 31).
         glyph[i] = Emulator.pixel(74 + i % 15, 30 + i / 15) != Emulator.pixel(74, 30);
      }
      return glyph;
   }
}
