/*
 * Keeps one byte array per named record store through a single shared instance. Writing deletes
 * the store, recreates it and adds the buffer as its only record, while reading opens an existing
 * store and returns record 1, or null on any failure.
 */
package com.talvatec.akatis;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreManager {
    private static final RecordStoreManager instance = new RecordStoreManager();

    public static RecordStoreManager getInstance() {
        return instance;
    }

    private RecordStoreManager() {
    }

    public final byte[] readRecord(String recordStoreName) {
        byte[] record = null;
        RecordStore rs = null;
        try {
            // Opening with false means a missing store throws instead of being created, leaving
            // record null.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            record = rs.getRecord(1);
        } catch (Exception e) {
        }
        // Runs after failures too; a null rs just makes closeStore swallow the exception.
        closeStore(rs);
        return record;
    }

    /**
     * A failure to create the store or to add the record reaches the caller, which still holds
     * the data.
     */
    public final void writeRecord(String recordStoreName, byte[] buffer) throws RecordStoreException {
        RecordStore rs = null;
        // Recreate the store so the data always lands in record 1
        deleteStore(recordStoreName);
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            rs.addRecord(buffer, 0, buffer.length);
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Ignoring errors such as a store that does not exist yet lets a first write proceed.
     */
    private static void deleteStore(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
    }
}
