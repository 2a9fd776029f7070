/*
 * Holds the interface language, chosen once when the class loads, and reads and writes string
 * records in the "gtab" record store. pick returns one text of a Russian/English pair by that
 * choice.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class TextStore {
    private static boolean useEnglish;

    static {
        int lang = 0;
        String s = readRecord(3);
        if (s != null) {
            // Record 3 holds a digit: 1 forces Russian and 2 English. 0, a missing record or any
            // other value uses the locale, where anything not starting with "ru" gives English.
            lang = s.charAt(0) - 48;
        }
        if (lang < 0 || lang > 2) {
            lang = 0;
        }

        if (lang == 0) {
            String locale = System.getProperty("microedition.locale");
            useEnglish = locale == null || !locale.toLowerCase().startsWith("ru");
        } else {
            useEnglish = lang == 2;
        }
    }

    public static String pick(String ru, String en) {
        return useEnglish ? en : ru;
    }

    public static String readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("gtab", true);
            try {
                // Unallocated ids, empty records and any failure all return null.
                if (id < rs.getNextRecordID()) {
                    byte[] data = rs.getRecord(id);
                    if (data != null && data.length > 0) {
                        return new String(data, "UTF-8");
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            // ignored
        }
        return null;
    }

    public static void writeRecord(int id, String value) {
        try {
            byte[] data = value.getBytes("UTF-8");
            RecordStore rs = RecordStore.openRecordStore("gtab", true);
            try {
                // Record ids are handed out in order, so empty records are added until id exists;
                // on a new store, writing id 3 first adds records 1 to 3.
                while (rs.getNextRecordID() <= id) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(id, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            // ignored
        }
    }
}
