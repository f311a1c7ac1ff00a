/*
 * Tests Util's integer square root, its degree-based sine and cosine scaled by 65536, and its line
 * reader. It also checks that LineReader.readLines drops lines starting with # only when its flag
 * is true, and keeps empty lines in either case.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class UtilTest {
   private static InputStream text(String text) {
      return new ByteArrayInputStream(text.getBytes());
   }

   @Test
   public void sqrtRoundsDown() {
      assertEquals(0, Util.sqrt(0));
      assertEquals(4, Util.sqrt(24));
      assertEquals(5, Util.sqrt(25));
      // 46340 squared plus 46340 is 2147441940, which still fits in an int and lies below 46341
      // squared, so the floor is 46340.
      assertEquals(46340, Util.sqrt(46340 * 46340 + 46340));
      assertEquals(0, Util.sqrt(-25));
   }

   @Test
   public void sineAndCosineTakeDegreesAndScaleBy65536() {
      assertEquals(0, Util.sin(0));
      assertEquals(65536, Util.sin(90));
      assertEquals(-65536, Util.sin(270));
      assertEquals(32768, Util.sin(30));
      assertEquals(65536, Util.cos(0));
      assertEquals(0, Util.cos(90));
      assertEquals(-65536, Util.cos(180));
      // cos(89) equals sin(1).
      assertEquals(Util.sin(1), Util.cos(359 - 270));
      assertEquals(65526, Util.cos(359));
   }

   @Test
   public void readLineDropsLineEndsAndGivesEmptyAtTheEnd() throws IOException {
      InputStream in = text("a,1\r\nb\n\nc");
      assertEquals("a,1", Util.readLine(in));
      assertEquals("b", Util.readLine(in));
      // An empty line reads as "", the same value that end of input gives below.
      assertEquals("", Util.readLine(in));
      assertEquals("c", Util.readLine(in));
      assertEquals("", Util.readLine(in));
   }

   @Test
   public void lineReaderSkipsCommentsOnlyWhenAsked() {
      String labels = "#note\r\nplay\n\n#x\nlast";
      // Both \r\n and \n end a line.
      assertArrayEquals(new String[]{"play", "", "last"}, LineReader.readLines(text(labels), true));
      assertArrayEquals(new String[]{"#note", "play", "", "#x", "last"}, LineReader.readLines(text(labels), false));
      // A null stream gives null, not an empty array.
      assertNull(LineReader.readLines(null, true));
   }
}
