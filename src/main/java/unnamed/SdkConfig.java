/*
 * Persists config names as string records in the book "SdkCore". The static block loads the first
 * stored record once, at class load, and getConfigName returns its text, or null if none was
 * found.
 */
package unnamed;

public final class SdkConfig {

    private static StringRecord config = null;

    public static String getConfigName() {
        return config == null ? null : config.text;
    }

    public static void saveConfig(String name) {
        try {
            RecordBook book = new RecordBook(new StringRecord(), "SdkCore");
            book.add(new StringRecord(name));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        try {
            RecordBook book = new RecordBook(new StringRecord(), "SdkCore");
            if (book.items.size() != 0) {
                config = (StringRecord) book.items.elementAt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
