package com.talvatec.akatis;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's Headless host, once per test JVM (surefire forks one per test
 * class), and reads or sets the game's fields by name.
 */
public final class Emulator {
   private static boolean started;

   private Emulator() {
   }

   public static synchronized void start(String midlet) {
      if (!started) {
         started = true;
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", midlet});
      }
   }

   /** Starts the game's MIDlet and waits for its first screen after the splashes. */
   public static Game startGame() {
      start("com.talvatec.akatis.Main");
      return Game.getInstance();
   }

   public static Object get(String name) {
      try {
         return field(name).get(Game.getInstance());
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   public static int getInt(String name) {
      return ((Number) get(name)).intValue();
   }

   public static void set(String name, Object value) {
      try {
         field(name).set(Game.getInstance(), value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(String name) {
      try {
         Field field = Game.class.getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }

   /** A key press and release, as the phone sends them. */
   public static void press(int keyCode) {
      Game.getInstance().keyPressed(keyCode);
      Game.getInstance().keyReleased(keyCode);
      pause(60);
   }

   /** Waits until the game shows the screen, failing after the timeout. */
   public static void waitForScreen(int screen, long timeoutMillis) {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (getInt("screenState") != screen) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("screen " + screen + " not reached; at " + getInt("screenState"));
         }
         pause(10);
      }
   }

   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
