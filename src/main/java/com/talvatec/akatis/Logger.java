/*
 * Writes numbered log lines to standard output. The error method appends the throwable's simple
 * class name and message to the caller's text. It tags the line with a source name, which is
 * either a given string or the source object's simple class name. Output happens only when the
 * fixed level from maxLevel is at least 1.
 */
package com.talvatec.akatis;

public final class Logger
{
  private Logger()
  {
  }

  private static void write(String source, String levelName, String message)
  {
    System.out.println(sequence++ + " | " + levelName + ": " + source + ": " + message);
  }

  private static void log(Object source, String levelName, String message)
  {
    write(nameOf(source), levelName, message);
  }

  public static void error(Object source, String message, Throwable error)
  {
    if (level < 1)
    {
      return;
    }
    else
    {
      log(source, levelNames[1], message + " " + describe(error));
      return;
    }
  }

  private static String describe(Throwable error)
  {
    return nameOf(error) + " " + error.getMessage();
  }

  // simple class name, or the string itself
  private static String nameOf(Object value)
  {
    if (value instanceof String)
    {
      return (String)value;
    }
    else
    {
      // Strips the package name, keeping text after the last dot.
      String name = value.getClass().getName();
      // With no dot, lastIndexOf returns -1, so substring(0) keeps the whole name.
      return name.substring(name.lastIndexOf('.') + 1);
    }
  }

  private static int maxLevel()
  {
    return 4;
  }

  private static final String[] levelNames = {"off", "error", "warning", "debug",
    "log"};
  private static final int level = maxLevel();
  private static int sequence = 0;
}
