/*
 * Holds one score row of name, score and mode, serialized as a UTF string followed by two ints.
 * readFrom must mirror writeTo's field order, or later entries in the same stream are misread.
 * toString renders the mode through Game.modeName.
 */
package com.talvatec.akatis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreEntry
{
  public HighScoreEntry()
  {
    name = "";
    // An empty entry has score -1 until readFrom fills it.
    score = -1;
    mode = 0;
  }

  public HighScoreEntry(String entryName, int entryScore, int entryMode)
  {
    this.setName(entryName);
    this.setScore(entryScore);
    this.setMode(entryMode);
  }

  public final String toString()
  {
    StringBuffer buffer;
    return (buffer = new StringBuffer()).append(name).append(" ").
      append(Game.getInstance().modeName(mode)).append(" ").append(score).
      toString();
  }

  protected final void writeTo(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeInt(score);
    out.writeInt(mode);
  }

  protected final void readFrom(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    score = in.readInt();
    mode = in.readInt();
  }

  protected final int getMode()
  {
    return mode;
  }

  protected final void setMode(int value)
  {
    mode = value;
  }

  protected final String getName()
  {
    return name;
  }

  protected final void setName(String value)
  {
    name = value;
  }

  protected final int getScore()
  {
    return score;
  }

  protected final void setScore(int value)
  {
    score = value;
  }

  private String name;
  private int score;
  private int mode;
}
