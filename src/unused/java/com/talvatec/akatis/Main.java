/*
 * Entry point of the application that routes lifecycle callbacks through the
 * VservManager.startMainApp flag. Until that flag is set, startApp builds a config table and calls
 * showAtStart once, and pauseApp does nothing. Once it is set, pausing sets Engine's topause and
 * tothread to 1. constructorMainApp stores the singleton, then initializes, displays and starts
 * the Engine.
 */
package com.talvatec.akatis;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	private static Main INSTANCE;
	public static long clock = 0;

	protected static Main getInstance() {
		return INSTANCE;
	}

	protected void setScreen(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	public void startMainApp() {
	}

	public void pauseMainApp() {
		Engine.topause = 1;
		Engine.tothread = 1;
	}

	public void destroyMainApp(boolean unconditional) {
	}

	/**
	 * Builds a fresh table with the same two entries that startApp uses and passes it to
	 * showAtEnd.
	 */
	protected void exitApp() {
		configHashTable = new Hashtable();
		configHashTable.put("appId", "498");
		configHashTable.put("viewMandatory", "true");
		new VservManager(this, configHashTable).showAtEnd();

	}

	protected void pauseApp() {
		if (!VservManager.startMainApp) {
			return;
		}
		pauseMainApp();
	}

	protected void destroyApp(boolean unconditional) {
		destroyMainApp(unconditional);
	}

	public void constructorMainApp() {
		// INSTANCE is assigned only here, so getInstance returns null until this method runs.
		INSTANCE = this;
		Engine.getInstance().init();
		Display.getDisplay(this).setCurrent(Engine.getInstance());
		Engine.getInstance().start();
	}

	// variables
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	protected void startApp() {

		if (!VservManager.startMainApp) {
			if (isStartInstanceRunning) // 创建Startinstance 条件
			{
				return;
			}
			// The flag is set before showAtStart, so a later startApp returns early while
			// startMainApp is still false and no second VservManager is created.
			isStartInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("appId", "498");
			configHashTable.put("viewMandatory", "true"); // 广告强制播放
			new VservManager(this, configHashTable).showAtStart();
			return;
		}
		startMainApp();

	}

}
