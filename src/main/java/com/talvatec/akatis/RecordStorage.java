/*
 * Wraps MIDP record stores so each key maps to one store holding a single byte record, read back
 * as record 1. readString and writeString add string values with a default on top of that byte
 * form.
 */
package com.talvatec.akatis;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	private static final RecordStorage instance = new RecordStorage();

	public static RecordStorage getInstance() {
		return instance;
	}

	private RecordStorage() {
	}

	/**
	 * Returns null when the store is missing or the read fails, because every exception here,
	 * including from closing, is swallowed.
	 */
	public static byte[] readRecord(String key) {
		RecordStore recordStore = null;
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(key, false);
			data = recordStore.getRecord(1);
		} catch (Exception e) {
		}

		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		return data;
	}

	/**
	 * Deletes and recreates the store so the data is always record 1. A failure to delete is
	 * ignored; a failure to write is shown.
	 */
	public static void writeRecord(String key, byte[] current) {
		RecordStore recordStore = null;

		try {
			RecordStore.deleteRecordStore(key);
		} catch (Exception e) {
		}

		try {
			recordStore = RecordStore.openRecordStore(key, true);
			recordStore.addRecord(current, 0, current.length);
		} catch (Exception e) {
			Game.getInstance().showError("Unable to save " + key, e);
		}

		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final String readString(String key, String defaultValue) {
		String value = "";
		byte[] data = readRecord(key);
		// Strings go through the platform default encoding both ways, via getBytes and new String.
		if (data == null)
			value = defaultValue;
		else
			value = new String(data);
		return value;
	}

	public final void writeString(String key, String value) {
		byte[] data = value.getBytes();
		writeRecord(key, data);
	}
	
}
