package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.DOWN;
import static com.talvatec.akatis.Emulator.RIGHT;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static com.talvatec.akatis.Emulator.waitUntil;

import java.util.Arrays;

/** The menu paths into play, walked with the phone's keys. */
final class Play {
   private Play() {
   }

   /** Moves the cursor to menu item (a page of five from menuOffset) and selects it. */
   static void choose(int item) {
      waitUntil("menu item " + item, () -> (getInt("screenState") == 2 || getInt("screenState") == 11)
            && getInt("menuOffset") == item / 5 * 5, 15000);
      while (getInt("menuIndex") != item % 5) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** From the main menu: play, new game (with no save), the difficulty; ends on the level pages. */
   static void newStoryGame(int difficulty) {
      Emulator.menu();
      choose(0);
      choose(5);
      choose(35 + difficulty);
      choose(10);
      waitForScreen(34, 10000);
   }

   /** From the level pages, starts the page's level and waits for play. */
   static void level(int page) {
      page(page);
      waitUntil("the level or its intro", () -> getInt("screenState") == 22 || getInt("screenState") == 4, 10000);
      if (getInt("screenState") == 22) {
         press(FIRE);
      }
      waitForScreen(4, 10000);
   }

   /** Turns the level pages to the page and selects it. */
   static void page(int page) {
      waitForScreen(34, 10000);
      while (getInt("selectedPage") < page) {
         int next = getInt("selectedPage") + 1;
         press(RIGHT);
         waitUntil("page " + next, () -> getInt("selectedPage") == next, 5000);
      }
      press(FIRE);
   }

   /** Plays level 0 of a new story game of difficulty 1 to its end, which opens the shop. */
   static void firstLevel() {
      newStoryGame(1);
      level(0);
      waitForScreen(27, 60000);
      waitForScreen(11, 15000);
   }

   static Object[] projectiles() {
      Projectile[] shots = (Projectile[]) Emulator.get("projectiles");
      return Arrays.copyOf(shots, shots.length);
   }

   static byte[] record(String name) {
      return RecordStorage.readRecord(name);
   }
}
