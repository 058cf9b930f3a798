package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The caller starts worker and waits on this object. When woken, error is null on success, or
 * holds the caught failure.
 */
public final class SmsSender implements Runnable {
    public Thread worker;
    private String host;
    private String text;
    private int port;
    public Exception error;

    public SmsSender(String host, int port, String text) {
        worker = new Thread(this);
        this.host = host;
        this.port = port;
        this.text = text;
    }

    public final void run() {
        StringBuffer stringbuffer = new StringBuffer("sms://");
        stringbuffer.append(host);
        if (port >= 0) {
            stringbuffer.append(":");
            stringbuffer.append(port);
        }

        try {
            MessageConnection messageconnection = (MessageConnection) Connector.open(stringbuffer.toString());
            TextMessage textmessage = (TextMessage)messageconnection.newMessage("text");
            textmessage.setPayloadText(text);
            messageconnection.send(textmessage);
            messageconnection.close();
        }
        catch(ConnectionNotFoundException connectionnotfoundexception) {
            error = connectionnotfoundexception;
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            error = illegalargumentexception;
        }
        catch(InterruptedIOException interruptedioexception)
        {
            error = interruptedioexception;
        }
        catch(SecurityException securityexception)
        {
            error = securityexception;
        }
        catch(IOException ioexception)
        {
            error = ioexception;
        }
        catch(RuntimeException runtimeexception)
        {
            error = runtimeexception;
        }
        finally {
            // notify runs in finally, so a waiting caller wakes after success and after every
            // failure.
            synchronized(this)
            {
                notify();
            }
        }
    }
}
