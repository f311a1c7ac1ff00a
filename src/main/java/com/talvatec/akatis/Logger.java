package com.talvatec.akatis;

public final class Logger
{
  private Logger()
  {
  }

  private static void write(String source, String levelName, String message)
  {
    StringBuffer buffer = new StringBuffer();
    StringBuffer prefix = buffer.append("");
    int number = sequence;
    // The sequence number numbers log lines in order; the counter is not synchronised.
    sequence = ++sequence;
    String line = prefix.append(number).append(" | ").append(levelName).append(": ").
      append(source).append(": ").append(message).toString();
    System.out.println(line);
  }

  private static void log(Object source, String levelName, String message)
  {
    String name;
    write(name = nameOf(source), levelName, message);
  }

  public static void error(Object source, String message, Throwable error)
  {
    // Level is fixed at 4 by maxLevel, so errors are always logged.
    if (level < 1)
    {
      return;
    }
    else
    {
      StringBuffer buffer;
      log(source, levelNames[1], (buffer = new StringBuffer()).append(message).append
        (" ").append(describe(error)).toString());
      return;
    }
  }

  private static String describe(Throwable error)
  {
    StringBuffer buffer;
    // A null error would throw here.
    String text = (buffer = new StringBuffer()).append(nameOf((Object)error)).
      append(" ").append(error.getMessage()).toString();
    return text;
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
      String name;
      // Strips the package name, keeping text after the last dot (46).
      return (name = value.getClass().getName()).substring(name.lastIndexOf(
        46) + 1);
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
