/*
 * Probes the relay gateway by opening an HTTP connection to the Relay-Host setting, with an
 * x-online-host header naming the portal. It then reports 5 to the shared result object on
 * success, or 3 on an IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class CmwapConnectCheck
        implements Runnable
{
    CmwapConnectCheck(BoolParser checkResult)
    {
        callback = checkResult;
    }

    private final BoolParser callback;

    public final void run()
    {
        System.out.println("cmwap check thread");
        HttpConnection connection = null;
        DataInputStream stream = null;
        try {
            // The stream and connection are closed in finally before any mode is set. The probe
            // only proves that a connection and its input stream could be opened; no body is read.
            connection = (HttpConnection)Connector.open("http://" + NetUtil.getSetting("Relay-Host", "10.0.0.172") + "/", 3, true);
            connection.setRequestProperty("x-online-host", NetUtil.getSetting("Portal-Host", "www.portal.example"));
            stream = connection.openDataInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
            callback.setMode(3);
            return;
        } finally {
            BoolParser.closeStream(stream);
            BoolParser.closeConnection(connection);
        }
        callback.setMode(5);
    }
}
