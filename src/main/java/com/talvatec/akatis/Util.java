package com.talvatec.akatis;

import java.io.IOException;
import java.io.InputStream;

/**
 * Integer maths and resource line reading. Angles are whole degrees, 0..359; sine and cosine are
 * scaled by 65536.
 */
final class Util {
   private static final int[] sines = new int[360];

   static {
      for (int i = 0; i < 360; i++) {
         sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 65536 + 0.5);
      }
   }

   private Util() {
   }

   static int sin(int degrees) {
      return sines[degrees];
   }

   static int cos(int degrees) {
      return sines[degrees < 270 ? degrees + 90 : degrees - 270];
   }

   /**
    * Integer square root, rounded down; anything below 1 gives 0.
    */
   static int sqrt(int value) {
      int root = 0;
      for (int bit = 1 << 30; bit > 0; bit >>= 2) {
         if (value >= root + bit) {
            value -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
      }

      return root;
   }

   /**
    * The next line without its line end; "" once the stream has ended. Bytes are read as
    * ISO-8859-1 characters.
    */
   static String readLine(InputStream in) throws IOException {
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = in.read()) != -1 && c != '\n') {
         if (c != '\r') {
            line.append((char) c);
         }
      }

      return line.toString();
   }
}
