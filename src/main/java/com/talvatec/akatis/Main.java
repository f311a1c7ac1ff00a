/*
 * MIDlet entry point: the constructor records the singleton, initializes the game, shows it on the
 * display and starts its loop. Pausing sets two flags on Game, and exit ends the application.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet
{
  private static Main instance;

  protected static Main getInstance()
  {
    return instance;
  }

  public Main()
  {
    instance = this;
    Game.getInstance().init();
    Display.getDisplay(this).setCurrent(Game.getInstance());
    Game.getInstance().startLoop();
  }

  public final void startApp()
  {
  }

  public final void pauseApp()
  {
    Game.pendingAction = 1;
    Game.fullRedraw = 1;
  }

  public final void destroyApp(boolean unconditional)
  {
  }

  protected final void exit()
  {
    notifyDestroyed();
  }
}
