package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    public Thread worker;
    private String host;
    private String text;
    private int port;
    /**
     * Stays null unless one of the caught exceptions occurs during run.
     */
    public Exception error;

    public SmsSender(String host, int port, String text) {
        worker = new Thread(this);
        this.host = host;
        this.port = port;
        this.text = text;
    }

    public final void run() {
        StringBuffer url = new StringBuffer("sms://");
        url.append(host);
        if (port >= 0) {
            url.append(":");
            url.append(port);
        }

        try {
            MessageConnection connection = (MessageConnection) Connector.open(url.toString());
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
        }
        catch(ConnectionNotFoundException e) {
            error = e;
        }
        catch(IllegalArgumentException e)
        {
            error = e;
        }
        catch(InterruptedIOException e)
        {
            error = e;
        }
        catch(SecurityException e)
        {
            error = e;
        }
        catch(IOException e)
        {
            error = e;
        }
        catch(RuntimeException e)
        {
            error = e;
        }
        finally {
            synchronized(this)
            {
                notify();
            }
        }
    }
}
