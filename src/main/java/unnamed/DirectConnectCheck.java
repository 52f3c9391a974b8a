/*
 * First connectivity probe: it opens the Portal-Host directly and sets 6 on the shared result
 * object when an input stream opens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class DirectConnectCheck
        implements Runnable
{
    DirectConnectCheck(BoolParser checkResult)
    {
        callback = checkResult;
    }

    private final BoolParser callback;

    public final void run()
    {
        HttpConnection connection = null;
        DataInputStream stream = null;
        try {
            connection = (HttpConnection)Connector.open("http://" + NetUtil.getSetting("Portal-Host", "www.portal.example") + "/", 3, true);
            stream = connection.openDataInputStream();
        } catch (IOException e) {
            System.out.println(new StringBuffer(">>> direct connect failed: ").append(e.getMessage()).toString());
            callback.setMode(4);
            // On failure, the mode is set to 4 first. The gateway probe then runs on a new thread
            // with the same result object and reports 3 or 5 to it.
            new Thread(new CmwapConnectCheck(callback)).start();
            return;
        } finally {
            BoolParser.closeStream(stream);
            BoolParser.closeConnection(connection);
        }
        callback.setMode(6);
    }
}
