/*
 * Keeps a singleton list of high-score entries, persisted as one record under a fixed store name.
 * load clears the list and reads a count followed by that many entries. When nothing is stored, it
 * fills eight defaults and saves them at once. save writes the same layout, so the two must stay
 * in step, and insertEntry trims anything pushed past the eighth slot.
 */
package com.talvatec.akatis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HighScores
{
  private HighScores()
  {
    entries = new Vector();
  }

  protected static HighScores getInstance()
  {
    return instance;
  }

  protected final int size()
  {
    int count;

    // Caps the count at 8 even when a loaded record held more entries, since load does not trim.
    if ((count = entries.size()) > 8)
    {
      count = 8;
    }

    return count;
  }

  protected final HighScoreEntry getEntry(int index)
  {
    return (HighScoreEntry)entries.elementAt(index);
  }

  protected final void insertEntry(HighScoreEntry entry, int index)
  {
    entries.insertElementAt(entry, index);

    // Inserting at index 0 into a full list pushes the old eighth entry into slot 8, which is
    // removed here.
    while (entries.size() > 8)
    {
      entries.removeElementAt(8);
    }
  }

  protected final void load()
  {
    entries.removeAllElements();
    byte[] data;

    if ((data = RecordStorage.getInstance().read("Akatis_highscores")) ==
      null)
    {
      addDefaults();
      save();
    }
    else
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      try
      {
        int count = in.readInt();

        for (int index = 0; index < count; index++)
        {
          HighScoreEntry entry;
          (entry = new HighScoreEntry()).readFrom(in);
          entries.addElement(entry);
        }
      }
      catch (IOException e)
      {
        // On a read failure, entries already read stay in the list and no defaults are added.
        Game.getInstance().reportError("Unable to load high scores", e);
      }

      return;
    }
  }

  public final String toString()
  {
    int count = entries.size();
    StringBuffer buffer = new StringBuffer("HighScores: " + count + '\n');

    for (int index = 0; index < count; index++)
    {
      HighScoreEntry entry = (HighScoreEntry)entries.elementAt(index);
      buffer.append("[" + index + "]: " + entry + '\n');
    }

    return buffer.toString();
  }

  protected final void save()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int count = entries.size();

    try
    {
      out.writeInt(count);

      for (int index = 0; index < count; index++)
      {
        HighScoreEntry entry;
        (entry = (HighScoreEntry)entries.elementAt(index)).writeTo(out);
      }

      out.close();
    }
    catch (IOException e)
    {
      // If serialization fails, nothing is written, so any stored record stays as it was.
      Game.getInstance().reportError("Unable to save high scores", e);
      return;
    }

    byte[] data = bytes.toByteArray();
    RecordStorage.getInstance().write("Akatis_highscores", data);
  }

  private void addDefaults()
  {
    // Requires each of the three default arrays to hold at least eight items.
    for (int index = 0; index < 8; index++)
    {
      HighScoreEntry entry = new HighScoreEntry(defaultNames[index],
        defaultScores[index], defaultModes[index]);
      entries.addElement(entry);
    }
  }

  private static final HighScores instance = new HighScores();
  private final Vector entries;
  private static final String[] defaultNames = {"nova", "comet", "orbit",
    "pulsar", "quasar", "unknown", "unknown", "unknown"};
  private static final int[] defaultScores = {10000, 8000, 6000, 5000, 4000,
    3000, 2000, 1000};
  private static final int[] defaultModes = {0, 0, 1, 2, 1, 2, 0, 2};
}
