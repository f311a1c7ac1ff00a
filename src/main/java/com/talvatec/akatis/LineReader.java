package com.talvatec.akatis;

import java.io.InputStream;
import java.util.Vector;

public final class LineReader
{
  private LineReader()
  {
  }

  public static String[] readLines(InputStream stream, boolean skipComments)
  {
    try
    {
      Vector lines = new Vector();
      StringBuffer buffer = new StringBuffer();
      int read;

      while ((read = stream.read()) != -1)
      {
        // Carriage returns are dropped so both CRLF and LF endings work.
        if (read == '\r')
        {
          continue;
        }

        if (read == '\n')
        {
          // With skipComments, lines starting with '#' are discarded.
          if (skipComments && buffer.length() > 0 && buffer.charAt(0) == '#')
          {
            buffer.setLength(0);
            continue;
          }

          addLine(buffer, lines);
          continue;
        }

        buffer.append((char)read);
      }

      // The final line is added even without a trailing newline, so the result always has at least
      // one element, possibly empty. A final comment is skipped as above, leaving it empty.
      if (skipComments && buffer.length() > 0 && buffer.charAt(0) == '#')
      {
        buffer.setLength(0);
      }

      addLine(buffer, lines);
      stream.close();

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
    }
    catch (Throwable e)
    {
      Logger.error(instance, "Unable to read lines!", e);
      // Any failure returns null instead of a partial list.
      return null;
    }
  }

  private static void addLine(StringBuffer buffer, Vector lines)
  {
    lines.addElement(buffer.toString());
    buffer.setLength(0);
  }

  private static final LineReader instance = new LineReader();
}
