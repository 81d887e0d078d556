/*
 * Keeps a text log drawn over a translucent 240 by 320 box with the newest line at the bottom;
 * addMessage drops the oldest entry once the screen is over-full.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageLog
{
	public final void draw(Graphics g)
	{
		GraphicsUtil.fillBoxAlpha(g, 0, 0, 240, 320, 0, 160);
		for (int i = this.messages.size - 1; i >= 0; i--)
		{
			GraphicsUtil.drawString(g, (String) this.messages.get(i), 0, 320 - GameView.fontHeight * (this.messages.size - 1 - i), 65280, 36);
		}
	}

	public final void addMessage(String msg)
	{
		this.messages.add(msg);
		// For example, with fontHeight 16 the log holds at most 21 lines.
		if (this.messages.size > 320 / GameView.fontHeight + 1)
		{
			this.messages.removeAt(0);
		}
	}

	public ActorList messages = new ActorList();
}
