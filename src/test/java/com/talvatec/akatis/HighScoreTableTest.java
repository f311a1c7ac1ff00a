package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTableTest {
   @BeforeClass
   public static void host() {
      Emulator.startGame();
   }

   @Test
   public void defaultsAreStoredAndEntriesRoundTripThroughTheRecordStore() throws Exception {
      try {
         RecordStore.deleteRecordStore("Akatis_highscores");
      } catch (Exception e) {
         // no table stored yet
      }
      HighScoreTable table = HighScoreTable.getInstance();
      table.loadEntries();
      assertEquals(8, table.getCount());
      assertEquals(10000, table.getEntry(0).getScore());
      assertEquals(1000, table.getEntry(7).getScore());
      // The defaults were written back, so the store now holds them.
      assertEquals(4 + 8 * (2 + 4 + 4) + "ghostbarragesamwildcatbearunknownunknownunknown".length(),
            RecordStorage.readRecord("Akatis_highscores").length);

      // An insert pushes the last entry out; the table reads back as it was saved.
      table.insertEntry(new HighScoreEntry("ace", 7000, 2), 2);
      assertEquals(8, table.getCount());
      table.saveEntries();
      table.loadEntries();
      assertEquals(8, table.getCount());
      assertEquals("ace", table.getEntry(2).getName());
      assertEquals(7000, table.getEntry(2).getScore());
      assertEquals(2, table.getEntry(2).getRank());
      assertEquals(6000, table.getEntry(3).getScore());
      assertEquals(2000, table.getEntry(7).getScore());
   }
}
