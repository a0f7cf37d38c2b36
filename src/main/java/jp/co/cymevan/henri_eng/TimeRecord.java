/*
 * Parses the static savedTime string, shared by all instances, into the first six slots of
 * timeFields, and keeps per-instance counters. Creating any instance empties savedTime, so
 * loadTime finds nothing to parse until savedTime is assigned again.
 */
package jp.co.cymevan.henri_eng;

public final class TimeRecord
{
    public static String savedTime = "";
    public static String pendingTime = "";
    public int[] timeFields;
    private String[] labels;
    private int state;
    private int lastIndex;
    private int counter;
    private int stage;
    public int clearCount;
    public int retryCount;
    
    public TimeRecord() {
        this.timeFields = new int[21];
        this.labels = new String[20];
        this.state = 0;
        this.lastIndex = -1;
        this.counter = 0;
        this.stage = 0;
        this.clearCount = 0;
        this.retryCount = 0;
        this.clearFields();
        TimeRecord.savedTime = "";
    }
    
    private void clearFields() {
        for (int i = 0; i < 21; ++i) {
            this.timeFields[i] = 0;
        }
    }
    
    public final void loadTime() {
        if (TimeRecord.savedTime != null && !TimeRecord.savedTime.equals("")) {
            final String value = TimeRecord.savedTime;
            try {
                // Reads digits at positions 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18, skipping one
                // character between fields, so at least 19 characters are needed.
                final int year = Integer.parseInt(value.substring(0, 4), 10);
                final int month = Integer.parseInt(value.substring(5, 7), 10);
                final int day = Integer.parseInt(value.substring(8, 10), 10);
                final int hour = Integer.parseInt(value.substring(11, 13), 10);
                final int minute = Integer.parseInt(value.substring(14, 16), 10);
                final int second = Integer.parseInt(value.substring(17, 19), 10);
                // The fields are stored only after all six values parse, so a short or malformed
                // string leaves timeFields unchanged, and its exception is discarded.
                this.timeFields[0] = year;
                this.timeFields[1] = month;
                this.timeFields[2] = day;
                this.timeFields[3] = hour;
                this.timeFields[4] = minute;
                this.timeFields[5] = second;
            }
            catch (Exception ex) {}
            // retryCount is reset for any non-empty savedTime, including one that failed to parse.
            this.retryCount = 0;
        }
    }
    
    public final void markPending() {
        this.state = 4;
    }
    
    public final void reset() {
        this.retryCount = (this.clearCount = 0);
    }
}
