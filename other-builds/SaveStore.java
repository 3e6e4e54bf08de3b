/*
 * Wraps MIDP RecordStore access for numbered save slots, each slot stored as a record store named
 * from a fixed prefix and the slot id. The reading and writing methods open their store, act on
 * it, then close it through closeStore. Failures other than a missing store go to logError, whose
 * body is empty. Reads return false or null when nothing can be read, and putData creates the
 * store if needed.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {

    private static int[] cache = new int[5];

    private static String recordName(int id) {
        // For example, id 3 gives the name "famguy2_3".
        return new StringBuffer().append(String.valueOf("famguy2")).append("_").append(String.valueOf(id)).toString();
    }

    public static void deleteStore(int id) {
        try {
            RecordStore.deleteRecordStore(recordName(id));
        } catch (Exception e) {
            // A store that does not exist is silently ignored.
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "deleteRecordStore", id, -1);
            }
        }
    }

    /**
     * True only when the store exists and holds at least one record; any failure yields false.
     */
    public static boolean hasData(int id) {
        RecordStore rs = null;
        int num = 0;
        try {
            rs = RecordStore.openRecordStore(recordName(id), false);
            num = rs.getNumRecords();
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "hasSavedData", id, -1);
            }
        }
        closeStore(rs);
        return num != 0;
    }

    /**
     * RMS record ids start at 1; null is returned when the store or record cannot be read.
     */
    public static byte[] getData(int id, int record) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(recordName(id), false);
            data = rs.getRecord(record);
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "getData", id, record);
            }
        }
        closeStore(rs);
        return data;
    }

    public static boolean putData(int id, int record, byte[] data) {
        boolean ok = false;
        RecordStore rs = null;
        String name = recordName(id);
        try {
            try {
                try {
                    // Opens without creating first; if that fails, the store is created.
                    rs = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    closeStore(rs);
                    rs = RecordStore.openRecordStore(name, true);
                }
                // setRecord throws InvalidRecordIDException for an absent id; addRecord then
                // appends under the next id the store assigns, which need not equal record.
                rs.setRecord(record, data, 0, data.length);
                ok = true;
            } catch (InvalidRecordIDException e) {
                // the record does not exist yet, so append it
                rs.addRecord(data, 0, data.length);
                ok = true;
            }
        } catch (Exception e) {
            logError(e, "putData", id, record);
        }
        closeStore(rs);
        return ok;
    }

    /**
     * Accepts null, so callers can close after an open that failed.
     */
    public static void closeStore(RecordStore rs) {
        if (rs != null)
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                logError(e, "closeRMS", 0, 0);
            }
    }

    private static void logError(Exception e, String op, int id, int record) {
    }

}
