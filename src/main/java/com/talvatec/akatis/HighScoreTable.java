/*
 * Keeps the shared top-eight high-score list in memory and persists it as one record through
 * RecordStorage. loadEntries must run before entries are read. It fills the list from the stored
 * record or, when none exists, from the three default arrays, and saves those at once. The stored
 * bytes are an int count followed by each entry's own write output, which saveEntries produces and
 * loadEntries parses in the same order.
 */
package com.talvatec.akatis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HighScoreTable {
	private static final HighScoreTable instance = new HighScoreTable();
	private final Vector entries = new Vector();
	private final static String[] defaultNames = new String[] { "ghost",
			"barrage", "sam", "wildcat", "bear", "unknown", "unknown",
			"unknown" };
	/**
	 * Default scores descend from index 0.
	 */
	private final static int[] defaultScores = new int[] { 10000, 8000, 6000,
			5000, 4000, 3000, 2000, 1000 };

	private final static int[] defaultRanks = new int[] { 0, 0, 1, 2, 1, 2, 0,
			2 };

	protected static HighScoreTable getInstance() {
		return instance;
	}

	private HighScoreTable() {
	}

	protected final int getCount() {
		int amount = this.entries.size();
		// loadEntries adds as many entries as the record's count says, so the visible count is
		// clamped to eight.
		if (amount > 8) {
			amount = 8;
		}
		return amount;
	}

	protected final HighScoreEntry getEntry(int position) {
		return (HighScoreEntry) this.entries.elementAt(position);
	}

	protected final void insertEntry(HighScoreEntry entry, int position) {
		this.entries.insertElementAt(entry, position);
		// Trimming from index 8 drops whatever was pushed past eighth place, so inserting at
		// position 8 of a full list adds and then removes the same entry.
		while (this.entries.size() > 8)
			this.entries.removeElementAt(8);
	}

	protected final void loadEntries() {
		this.entries.removeAllElements();
		byte[] data = RecordStorage.readRecord("Akatis_highscores");
		if (data == null) {
			for (int i = 0; i < 8; i++) {
				HighScoreEntry entry = new HighScoreEntry(defaultNames[i],
						defaultScores[i], defaultRanks[i]);
				this.entries.addElement(entry);
			}
			saveEntries();
		} else {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(data));
			try {
				int amount = in.readInt();
				for (int i = 0; i < amount; i++) {
					HighScoreEntry entry = new HighScoreEntry();
					entry.read(in);
					this.entries.addElement(entry);
				}
			} catch (IOException e) {
				Game.getInstance().showError("Unable to load high scores", e);
			}

		}
	}

	public final String toString() {
		int count = this.entries.size();
		StringBuffer description = new StringBuffer("HighScores: " + count + '\n');
		for (int i = 0; i < count; i++) {
			HighScoreEntry entry = (HighScoreEntry) this.entries.elementAt(i);
			description.append("[" + i + "]: " + entry + '\n');
		}
		return description.toString();
	}

	protected final void saveEntries() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bOut);
		int count = this.entries.size();
		try {
			out.writeInt(count);
			for (int i = 0; i < count; i++)
				((HighScoreEntry) this.entries.elementAt(i)).write(out);
			out.close();
		} catch (IOException e) {
			Game.getInstance().showError("Unable to save high scores", e);
			return;
		}
		// Only reached when serialization succeeded, so a failed write never replaces the stored
		// record.
		RecordStorage.writeRecord("Akatis_highscores", bOut.toByteArray());
	}

}
