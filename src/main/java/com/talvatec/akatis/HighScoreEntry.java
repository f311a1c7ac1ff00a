/*
 * Holds one high-score row (name, score and rank) and serializes it to and from data streams. The
 * table class reads and writes entries one after another inside one record, so write and read must
 * keep the same field order.
 */
package com.talvatec.akatis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreEntry {
	private String name = "";
	/**
	 * Stays -1 until a score is set or read.
	 */
	private int score = -1;
	private int rank = 0;

	public HighScoreEntry() {
	}

	public HighScoreEntry(String name, int score, int rank) {
		this.name = name;
		this.score = score;
		this.rank = rank;
	}

	public final String toString() {
		// The rank is shown through Game's label lookup rather than as a number.
		return this.name + " " + Game.getInstance().getLabel(this.rank) + " " + this.score;
	}

	protected final void write(DataOutputStream out) throws IOException {
		out.writeUTF(this.name);
		out.writeInt(this.score);
		out.writeInt(this.rank);
	}

	protected final void read(DataInputStream in) throws IOException {
		this.name = in.readUTF();
		this.score = in.readInt();
		this.rank = in.readInt();
	}

	protected final int getRank() {
		return this.rank;
	}

	protected final void setRank(int rank) {
		this.rank = rank;
	}

	protected final String getName() {
		return this.name;
	}

	protected final void setName(String name) {
		this.name = name;
	}

	protected final int getScore() {
		return this.score;
	}

	protected final void setScore(int score) {
		this.score = score;
	}
}
