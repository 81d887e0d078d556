import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable
{
	static
	{
		Static.regClass(5);
		cinitclone();
	}

	public static void cinitclone()
	{
		SmsSender.status = 0;
	}

	// Returns 1 on success, 2 on failure and 3 when permission is denied
	public final byte sendSms(String number, String message)
	{
		byte result = 0;
		MessageConnection messageConnection = null;
		try
		{
			messageConnection = (MessageConnection) Connector.open(new StringBuffer("sms://").append(number).toString());
			TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
			textMessage.setPayloadText(message);
			messageConnection.send(textMessage);
			result = 1;
		}
		catch (SecurityException ex)
		{
			result = 3;
		}
		catch (Exception ex)
		{
			result = 2;
		}
		finally
		{
			// A failure while closing is ignored, so it never overrides the result of the send.
			try
			{
				if (messageConnection != null)
				{
					messageConnection.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
		return result;
	}

	public final void run()
	{
		SmsSender.status = 4;
		SmsSender.status = this.sendSms(SmsSender.phoneNumber, SmsSender.messageText);
	}

	public static void clears()
	{
		SmsSender.phoneNumber = null;
		SmsSender.messageText = null;
		SmsSender.status = 0;
	}

	public static String phoneNumber;

	public static String messageText;

	public static byte status;
}
