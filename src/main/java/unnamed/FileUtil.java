/*
 * Helpers over the JSR-75 FileConnection API for creating directories and appending lines to a
 * UTF-8 text file. IOExceptions are printed and recorded in the shared hadError flag rather than
 * thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil {
    /**
     * Set by createDirectory and appendLine on IOException and not cleared anywhere in this class,
     * so it tells whether any failure has happened since the class loaded.
     */
    public static boolean hadError = false;

    /**
     * A device advertises the optional file API through the presence of this system property; its
     * value is not inspected.
     */
    public static boolean isFileConnectionSupported() {
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            return false;
        } else {
            return true;
        }
    }

    public static void createDirectory(String url) {
        try {
            FileConnection connection = (FileConnection) Connector.open(url);
            if (!connection.exists()) {
                connection.mkdir();
            }
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
            hadError = true;
        }
    }

    /**
     * Appends by rewriting the file. An existing file is read whole, the line is joined to it with
     * a carriage return, the file is truncated to zero and the full text is written back. Example:
     * contents "a" plus line "b" become "a\rb". A new file holds just "b", with no trailing
     * separator.
     */
    public static void appendLine(String url, String line) {
        try {
            FileConnection connection = (FileConnection) Connector.open(url);
            if (!connection.exists()) {
                connection.create();
            } else {
                readBytes(url);
                StringBuffer buffer = new StringBuffer(new String(readBytes(url), "utf8"));
                buffer.append(new StringBuffer("\r").append(line).toString());
                line = buffer.toString();
                connection.truncate(0L);
            }
            OutputStream out = connection.openOutputStream();
            out.write(line.getBytes("utf8"));
            out.close();
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
            hadError = true;
        }
    }

    private static byte[] readBytes(String url) {
        byte[] data = null;
        try {
            FileConnection connection = (FileConnection) Connector.open(url);
            if (!connection.exists()) {
                return null;
            }
            InputStream in = connection.openInputStream();
            // The whole file is read with a single read call into a buffer sized from fileSize.
            data = new byte[(int) connection.fileSize()];
            in.read(data);
            in.close();
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
