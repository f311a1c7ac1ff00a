/*
 * Checks that a story game whose process dies after its checkpoint save continues from that save.
 * main runs in a child JVM whose user.home is a temporary directory holding file-backed record
 * stores; it plays level 0 until Akatis_game_1 is 15 bytes, prints the level time and halts. The
 * test then starts the game in its own JVM on the same stores, continues through the menus and
 * compares difficulty, score, side gun, lives, health, level time and enemy cursor with the save
 * and the printed time.
 */
package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.getInt;
import static com.talvatec.akatis.Emulator.press;
import static com.talvatec.akatis.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class CheckpointContinueTest {
   private static final String GAME = "com.talvatec.akatis.Main";

   /** The first run, in a JVM of its own: a story game played past its checkpoint, then ended. */
   public static void main(String[] args) {
      Emulator.start(GAME, "file");
      Play.newStoryGame(2);
      Emulator.set("equippedSideGun", 12);
      Play.level(0);
      // A 15-byte record is the checkpoint form; the end-of-level save checked in LevelPlayTest is
      // 8 bytes.
      Emulator.waitUntil("the checkpoint's save", () -> {
         byte[] save = Play.record("Akatis_game_1");
         return save != null && save.length == 15;
      }, 40000);
      // This line is the only data passed back to the parent, which parses the number after "saved
      // ".
      System.out.println("saved " + getInt("levelTime"));
      // The phone's power goes: no quitting through the menus, which would save again.
      Runtime.getRuntime().halt(0);
   }

   @Test
   public void aGameEndedAfterItsCheckpointContinuesFromIt() throws Exception {
      File home = Files.createTempDirectory("rms").toFile();
      // The child gets the same classpath and runs headless, and user.home points it at the
      // temporary directory, where its "file" record stores are kept.
      Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
            CheckpointContinueTest.class.getName()).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
      String line;
      int levelTime = -1;
      // The output is read until the child's pipe closes at its halt; merging stderr keeps that
      // single pipe from filling and blocking the child.
      while ((line = out.readLine()) != null) {
         if (line.startsWith("saved ")) {
            levelTime = Integer.parseInt(line.substring(6));
         }
      }
      first.waitFor();
      assertTrue(levelTime > 768);

      // This must be set before Emulator.start so the game reads the stores the child wrote.
      System.setProperty("user.home", home.getPath());
      Emulator.start(GAME, "file");
      Emulator.menu();
      byte[] save = Play.record("Akatis_game_1");
      assertEquals(15, save.length);
      Play.choose(0);
      Play.choose(6);
      Play.choose(10);
      waitForScreen(34, 10000);
      press(FIRE);
      waitForScreen(22, 10000);
      press(FIRE);
      waitForScreen(3, 10000);

      assertEquals(2, getInt("difficulty"));
      // The score sits big-endian in bytes 1 and 2; for example 0x01, 0xF4 gives 500.
      assertEquals(((save[1] & 0xff) << 8) + (save[2] & 0xff), getInt("score"));
      assertEquals(12, getInt("equippedSideGun"));
      assertEquals(3, getInt("livesLeft"));
      assertEquals(save[12] & 0xff, getInt("health"));
      assertEquals(levelTime, getInt("levelTime"));
      // The enemies behind the checkpoint are skipped.
      assertTrue(getInt("enemyCursor") > 0);
   }
}
