package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread
{
    private final String phone;
    private final String text;

    public SmsSender(String phone, String text)
    {
        this.phone = phone;
        this.text = text;
    }

    public final void run()
    {
        MessageConnection conn = null;
        try
        {
            conn = (MessageConnection) Connector.open(new StringBuffer("sms://").append(phone).toString());
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
        }
        catch (Exception e)
        {
            ConsoleForm.logError("SmsMessage.run", e);
        }
        finally
        {
            try
            {
                // conn stays null when Connector.open fails, so there is nothing to close.
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
