/*
 * When run, sends one text message to address through the wireless messaging API. After a
 * successful send it notifies one listener: QuestPanel.handleEvent with requestId if that
 * constructor was used, or otherwise the Chaser's clearMarkerIfEmpty. Listeners are called on the
 * thread that runs this, and any failure is swallowed, so no listener hears of it.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
	private MessageConnection connection;
	private String messageText;
	private TextMessage textMessage = null;
	private String address;
	private QuestPanel resultListener;
	private int requestId;
	private Chaser completionListener;

	public SmsSender(String message, String address, QuestPanel resultListener, int requestId)
	{
		messageText = message;
		this.address = address;
		this.resultListener = resultListener;
		this.requestId = requestId;
	}

	public SmsSender(String message, String address, Chaser completionListener)
	{
		messageText = message;
		this.address = address;
		this.completionListener = completionListener;
	}

	public final void run()
	{
		try
		{
			
			connection = (MessageConnection) Connector.open("sms://"+address);
			textMessage = (TextMessage) connection.newMessage("text");
			((TextMessage) textMessage).setPayloadText(messageText);
			((MessageConnection) connection).send(textMessage);
			// Xử lý kết quả gửi tin nhắn ở đây
			if (resultListener != null)
			{
				// Gọi phương thức của đối tượng QuestPanel với requestId đã cho
				resultListener.handleEvent(requestId);
			} else
			{
				// The Chaser constructor leaves resultListener null, so sends created through it
				// end up here.
				completionListener.clearMarkerIfEmpty();
			}
			try
			{
				if (connection != null) ((MessageConnection) connection).close();
			} catch (Exception e)
			{
			}
		} catch (Exception e)
		{
			try
			{
				if (connection != null) ((MessageConnection) connection).close();
			} catch (Exception e2)
			{
			}
		} finally
		{
			// The finally block closes the connection again after either path, and errors from a
			// repeated close are ignored.
			try
			{
				if (connection != null) ((MessageConnection) connection).close();
			} catch (Exception e3)
			{
			}
		}
	}
}
