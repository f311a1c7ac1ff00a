/*
 * Drives a story game into play on level 0 and pauses it three ways: the BACK key, Main's pauseApp
 * and Game's hideNotify, each undone by resume. Only hideNotify also stops the game loop, so the
 * test waits for the loop's thread to end before showing the game again. After a kill and a weapon
 * change it pauses and quits, and expects score and equipped weapon back at the level's starting
 * 0.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.BACK;
import static com.talvatec.akatis.Emulator.HELP;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest {
   /**
    * Waits for the pause screen (32), presses HELP to leave it and waits until play (screen 4)
    * runs again, 5000 being each wait's limit.
    */
   private static void resume() {
      waitForScreen(32, 5000);
      press(HELP);
      waitForScreen(4, 5000);
   }

   @Test
   public void playPausesThenResumesOrQuitsWithTheScoreAndEquipmentItBeganWith() {
      Play.newStoryGame(1);
      Play.level(0);

      press(BACK);
      resume();
      Main.getInstance().pauseApp();
      resume();
      // Besides pausing, hiding sets running to false, and the loop's thread must then end within
      // 2000.
      Game.getInstance().hideNotify();
      assertEquals(32, getInt("screenState"));
      assertFalse((Boolean) Emulator.get("running"));
      Emulator.waitUntil("the loop's end", () -> !((Thread) Emulator.get("thread")).isAlive(), 2000);
      Game.getInstance().showNotify();
      resume();
      // Shown again at once, while the loop's thread has not yet ended: that thread carries on.
      Game.getInstance().hideNotify();
      Game.getInstance().showNotify();
      resume();

      // The score only rises once play runs again.
      Emulator.waitUntil("a kill", () -> getInt("score") > 0, 30000);
      Emulator.set("equippedWeapon", 1);
      press(BACK);
      waitForScreen(32, 5000);
      press(BACK);
      Emulator.menu();
      assertEquals(0, getInt("score"));
      assertEquals(0, getInt("equippedWeapon"));
   }
}
