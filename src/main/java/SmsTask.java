/**
 * One message of the purchase. status is 0 until execute() starts the send, 1 while sending,
 * then 2 when sent or -1 when not.
 */
public class SmsTask implements Runnable {
    /**
     * These are static: every task sends the same message to the same target.
     */
    static String target, message;
    int status;

    public void execute() {
        status = 1;
        new Thread(this).start();
    }

    public void run() {
        status = SmsSender.sendSms(message, target) ? 2 : -1;
    }
}
