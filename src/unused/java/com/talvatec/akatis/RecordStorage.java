/*
 * Wraps the platform record store so each name holds one byte record. write deletes the named
 * store and recreates it with a single record. read fetches record 1 and returns null on any
 * failure. readString and writeString convert through the platform default charset.
 */
package com.talvatec.akatis;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
  private RecordStorage()
  {
  }

  public static RecordStorage getInstance()
  {
    return instance;
  }

  public final byte[] read(String name)
  {
    RecordStore store = null;
    byte[] data = null;

    try
    {
      // Opening without create fails for a missing store, so read yields null and close receives a
      // null store, whose exception it swallows.
      data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
    }
    catch (Exception e)
    {
    }

    close(store);
    return data;
  }

  public final void write(String name, byte[] data)
  {
    RecordStore store = null;
    delete(name);

    try
    {
      (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0,
        data.length);
    }
    catch (Exception e)
    {
      Game.getInstance().reportError("Unable to save " + name, e);
    }

    close(store);
  }

  private static void close(RecordStore store)
  {
    try
    {
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  private static void delete(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e)
    {
    }
  }

  public final String readString(String name, String defaultValue)
  {
    byte[] data;
    return (data = read(name)) == null ? defaultValue : new String(data);
  }

  public final void writeString(String name, String value)
  {
    write(name, value.getBytes());
  }

  private static final RecordStorage instance = new RecordStorage();
}
