/*
 * Sends a text message to a phone number through the wireless messaging API, either on a new
 * thread or on the calling thread.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender
{
    static String message, phoneNumber;
    /**
     * Starts true and is set false by any failed background send; nothing here sets it back to
     * true.
     */
    public static boolean sendOk = true;

    public SmsSender()
    {
    }

    /**
     * Returns sendOk as it stands when the thread is started, so a failure of this send shows only
     * in later results.
     */
    public static boolean sendSmsAsync(final String msg, final String phone)
    {
        message = msg;
        phoneNumber = phone;
        (new Thread()
        {

            @Override
            public void run()
            {
                try
                {
                    MessageConnection c = (MessageConnection)Connector.open("sms://+"
                            + phoneNumber);
                    TextMessage tmsg = (TextMessage)c.newMessage(
                            "text");
                    tmsg.setPayloadText(SmsSender.message);
                    c.send(tmsg);
                }
                catch (Exception e)
                {
                    SmsSender.sendOk = false;
                }
            }

        }
        ).start();
        return sendOk;
    }

    public static boolean sendSms(final String msg, final String phone)
    {
        boolean sent = true;
        try
        {
            MessageConnection c = (MessageConnection)Connector.open("sms://+"
                    + phone);
            TextMessage tmsg = (TextMessage)c.newMessage(
                    "text");
            tmsg.setPayloadText(msg);
            c.send(tmsg);
        }
        catch (Exception e)
        {
            sent = false;
        }
        return sent;
    }

}
