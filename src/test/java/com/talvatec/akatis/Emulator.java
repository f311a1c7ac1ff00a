package com.talvatec.akatis;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's Headless host, once per test JVM (surefire forks one per test
 * class), and reads or sets the game's fields by name.
 */
public final class Emulator {
   /** Key codes of the phone keys 2, 8, 4, 6, 5, * and #. */
   public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = 42, HELP = 35;

   private static boolean started;

   private Emulator() {
   }

   public static void start(String midlet) {
      start(midlet, "memory");
   }

   /** rms is "memory", or "file" for record stores kept under user.home across runs. */
   public static synchronized void start(String midlet, String rms) {
      if (!started) {
         started = true;
         Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", midlet});
      }
   }

   /** Starts the game's MIDlet; see menu() to wait for its first screen after the splashes. */
   public static Game startGame() {
      start("com.talvatec.akatis.Main");
      return Game.getInstance();
   }

   /** Starts the game if needed and waits for the main menu (screen 2). */
   public static void menu() {
      startGame();
      waitForScreen(2, 15000);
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

   /** Waits until the game is on the screen and has drawn it, failing after the timeout. */
   public static void waitForScreen(int screen, long timeoutMillis) {
      waitUntil("screen " + screen, () -> getInt("screenState") == screen, timeoutMillis);
      pause(50);
   }

   public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(what + " not reached; at screen " + getInt("screenState"));
         }
         pause(10);
      }
   }

   /**
    * The colour (0xRRGGBB) of a pixel of what the game has drawn on the phone's screen, or -1
    * before the first drawing.
    */
   public static int pixel(int x, int y) {
      J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
   }

   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
