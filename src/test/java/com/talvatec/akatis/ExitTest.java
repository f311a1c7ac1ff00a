package com.talvatec.akatis;

import static com.talvatec.akatis.Emulator.FIRE;
import static com.talvatec.akatis.Emulator.UP;
import static com.talvatec.akatis.Emulator.press;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitEndsTheLoopAndTheMidlet() {
      Emulator.menu();
      assertSame(Main.getInstance(), MIDletBridge.getCurrentMIDlet());
      Thread loop = (Thread) Emulator.get("thread");
      press(UP);
      press(FIRE);
      // The loop stops on screen 28 and the MIDlet asks to be destroyed; MicroEmulator then
      // shows its launcher in place of the game.
      Emulator.waitUntil("end of the game loop", () -> !loop.isAlive(), 3000);
      Emulator.waitUntil("another MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Main.getInstance(), 3000);
      assertFalse((Boolean) Emulator.get("running"));
   }
}
