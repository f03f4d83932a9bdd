/*
 * Keeps the sound setting and a nine-entry high-score table in record stores. "sound" holds a
 * single one-byte record. "score" holds entry i in records 2i+1 (name) and 2i+2 (score), with
 * entry 0 the highest. initStores seeds both stores when "sound" is empty, and the other methods
 * read or rewrite them, treating storage errors quietly.
 */
import javax.microedition.rms.RecordStore;

final class ScoreStore {

    public ScoreStore() {
    }

    /**
     * num runs 8 down to 0 with score 100*(num+1), so records 1 and 2 hold "AAA" and 900 and the
     * last entry holds 100. Sound starts enabled.
     */
    static void initStores() {

        try {

            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(new byte[1], 0, 1);
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore("score", true);

                int num = 9;
                byte[] name = null;

                while (--num >= 0) {

                    name = "AAA".getBytes();
                    recordStore.addRecord(name, 0, name.length);

                    name = new StringBuffer().append(100 * (num + 1)).toString().getBytes();

                    recordStore.addRecord(name, 0, name.length);
                }

                recordStore.closeRecordStore();

                setSoundEnabled(true);
            } else {
                recordStore.closeRecordStore();
            }

        } catch (Exception ex2) {

        }
    }

    static void setSoundEnabled(boolean enabled) {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            byte[] data = new byte[1];
            data[0] = (byte) (enabled ? 1 : 0);

            recordStore.setRecord(1, data, 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Any read error reports sound as off.
     */
    static boolean isSoundEnabled() {
        boolean enabled;
        try {

            RecordStore recordStore = RecordStore.openRecordStore("sound", true);

            enabled = (recordStore.getRecord(1)[0] != 0);

            recordStore.closeRecordStore();
            return enabled;
        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * Returns null if any record cannot be read.
     */
    static String[][] loadScores() {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("score", true);

            String scores[][] = new String[9][2];
            int i = scores.length;
            while (--i >= 0) {
                scores[i][0] = new String(recordStore.getRecord((i << 1) + 1));
                scores[i][1] = new String(recordStore.getRecord((i << 1) + 2));

            }
            recordStore.closeRecordStore();

            return scores;
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Compares against the ninth entry, so a score equal to the lowest one also qualifies.
     */
    static boolean isHighScore(int points) {
        if (points >= Integer.parseInt(loadScores()[9 - 1][1])) {
            return true;
        }
        return false;
    }

    /**
     * Walks x from 7 up to 0, shifting each entry down one slot until the new score does not beat
     * sTable[x] or x reaches 0. It then writes the whole table once and stops. For 900..100 and
     * 450, entries 200 to 500 shift, and 450 lands in slot 5.
     */
    static void addScore(String name, int points) {
        int x;
        String sTable[][] = loadScores();

        x = 9 - 1;
        while (--x >= 0) {

            sTable[x + 1][0] = sTable[x][0];
            sTable[x + 1][1] = sTable[x][1];

            if (points > Integer.parseInt(sTable[x][1]) && x != 0) {
                continue;
            }
            // the new score goes right below the first entry it does not beat
            int slot = points > Integer.parseInt(sTable[x][1]) ? x : x + 1;
            sTable[slot][0] = name;
            sTable[slot][1] = String.valueOf(points);

            try {
                int iFirst;

                RecordStore recordStore = RecordStore.openRecordStore("score", true);

                iFirst = sTable.length;

                while (--iFirst >= 0) {

                    byte[] name2 = sTable[iFirst][0].getBytes();
                    recordStore.setRecord((iFirst << 1) + 1, name2, 0, name2.length);
                    byte[] score = sTable[iFirst][1].getBytes();

                    recordStore.setRecord((iFirst << 1) + 2, score, 0, score.length);

                }

                recordStore.closeRecordStore();

            } catch (Exception ex1) {

            }

            break;
        }
    }
}
