/*
 * Opens the help from the third row of the main menu and turns its two pages with RIGHT and LEFT.
 * After one more DOWN it opens the about text. Both are shown on screen 22, and FIRE leaves each
 * one for the main menu without raising errorShown.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.DOWN;
import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.LEFT;
import static com.talvatec.akatis.Emulator.RIGHT;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TextTest {
   @Test
   public void helpPagesForwardAndBackAndAboutOpensThenFireReturns() {
      Emulator.menu();
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitForScreen(22, 5000);
      assertEquals("help is text 8 (label 51)", 8, getInt("messageIndex"));
      assertEquals(0, getInt("scrollPos"));
      // The help has two pages: forward stops on the second, back returns to the first.
      press(RIGHT);
      // scrollMax 1 makes page 1 the last page, so the second RIGHT must not move past it.
      Emulator.waitUntil("the end of the help", () -> getInt("scrollMax") == 1, 2000);
      press(RIGHT);
      assertEquals(1, getInt("scrollPos"));
      press(LEFT);
      assertEquals(0, getInt("scrollPos"));
      press(FIRE);
      waitForScreen(2, 5000);

      press(DOWN);
      press(FIRE);
      waitForScreen(22, 5000);
      assertEquals("about is text 7 (label 50)", 7, getInt("messageIndex"));
      press(FIRE);
      waitForScreen(2, 5000);
      assertEquals(0, getInt("menuOffset"));
      assertFalse((Boolean) Emulator.get("errorShown"));
   }
}
