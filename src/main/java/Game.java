import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * What the screens share: the state number, counters and menu index, the save, the text pages,
 * the music, the records and the purchase.
 */
public final class Game
{
	static
	{
		cinitclone();
	}

	public static void cinitclone()
	{
		Game.state = 0;
		Game.pendingState = -1;
		Game.started = false;
		Game.quitRequested = false;
	}

	// The save is read here, before GameScreen.init builds the GameStage that reads it.
	public Game()
	{
		data = new GameData();
		try
		{
			RecordStore store = RecordStore.openRecordStore("save", true);
			// Records 1 campaign, 2 scores and options, 3 activation, 4 story. A fresh store gets
			// them with the defaults.
			for (int n = 1; n <= 4; n++)
			{
				if (store.getNextRecordID() == n)
				{
					byte[] bytes = recordBytes(n);
					store.addRecord(bytes, 0, bytes.length);
				}
				else
				{
					readRecord(n, new DataInputStream(new ByteArrayInputStream(store.getRecord(n))));
				}
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void setScreen(GameScreen screen)
	{
		this.screen = screen;
	}

	// Called by changeState after the new state's resources are loaded. Resets the screen fields
	// that nothing else resets.
	public final void setState(byte s)
	{
		Game.state = s;
		counter = 0;
		index = 0;
		switch (s)
		{
		case 2:
			menuItemNumber = 6;
			break;
		case 3:
		case 4:
		case 20:
		case 21:
			menuItemNumber = 2;
			break;
		case 24:
			menuItemNumber = 3;
			break;
		case 1:
			hintVisible = false;
			break;
		case 8:
			// Dialogue C exists only once a stage has been won.
			screen.mapMode = (byte) (data.progress != 0 ? 2 : 0);
			break;
		case 18:
		case 29:
			screen.scrollPos = 0;
			break;
		case 27:
			screen.storyPage = 0;
			GameScreen.canTurnPage = false;
			break;
		}
		screen.leaving = false;
		screen.leaveTicks = 0;
		screen.backSelected = false;
	}

	// Texts: 1 help (three sections), 2 about, 4 and 9 the purchase steps, 8 loading.
	public final void loadText(byte id)
	{
		String name = "info_loading.bmt";
		textX = 20;
		textY = 40;
		pageWidth = 200;
		viewHeight = 200;
		switch (id)
		{
		case 1:
			name = "info_help.bmt";
			textX = 25;
			textY = 99;
			pageWidth = 169;
			viewHeight = 155;
			break;
		case 2:
			name = "info_about.bmt";
			break;
		case 4:
		case 9:
			name = id == 9 ? "info_buy1.bmt" : "info_buy2.bmt";
			textX = 10;
			pageWidth = 220;
			viewHeight = 240;
			break;
		}
		String text = Util.readTextResource(name);
		if (id == 1)
		{
			pages = new String[3][];
			pages[0] = Util.wrapText(Util.extractBetween(text, "[Explain]", "!!", 0), GameView.font, pageWidth);
			pages[1] = Util.wrapText(Util.extractBetween(text, "[Control]", "!!", 0), GameView.font, pageWidth);
			pages[2] = Util.wrapText(Util.extractBetween(text, "[Tips]", "!!", 0), GameView.font, pageWidth);
		}
		else
		{
			pages = new String[][] { Util.wrapText(text, GameView.font, pageWidth) };
		}
		pageSize = viewHeight / GameView.fontHeight;
		pageCount = pages.length;
		pageIndex = 0;
		pageStart = 0;
	}

	// Music. One player; createPlayer builds it for the tune: 1 title, 3 world map, 4 battle.
	public final void prepareTrack(byte slot)
	{
		releaseTrack(slot);
	}

	public final void createPlayer(byte slot, byte tune)
	{
		this.tune = tune;
		String name = "/music/title.mid";
		if (tune == 3)
		{
			name = "/music/map.mid";
		}
		else if (tune == 4)
		{
			name = "/music/battle.mid";
		}
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			player.prefetch();
		}
		catch (Exception ex)
		{
		}
	}

	// Plays only with music on; after a release the last tune is built again.
	public final void playTrack(byte slot)
	{
		if (!musicOn)
		{
			return;
		}
		if (player == null)
		{
			createPlayer(slot, tune);
		}
		try
		{
			if (player != null && player.getState() != Player.STARTED)
			{
				player.start();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void releaseTrack(byte slot)
	{
		if (player != null)
		{
			stopMusic();
			player.close();
			player = null;
		}
	}

	public final void stopMusic()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception ex)
		{
		}
	}

	// Records
	public final void setPhase(byte n)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("save", true);
			byte[] bytes = recordBytes(n);
			store.setRecord(n, bytes, 0, bytes.length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Only record 1, the campaign, is ever cleared: the campaign starts anew.
	public final void clearRecord(byte n)
	{
		data.startNewCampaign();
		setPhase(n);
	}

	private byte[] recordBytes(int n) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		switch (n)
		{
		case 1:
			out.writeInt(data.progress);
			for (int i = 0; i < data.cleared.length; i++)
			{
				out.writeBoolean(data.cleared[i]);
			}
			out.write(data.loadout);
			out.writeInt(data.rankIndex);
			out.writeInt(data.battleScore);
			out.writeInt(data.enemyHp);
			out.writeInt(data.enemyHpGrowth);
			out.writeInt(data.bounty);
			out.writeInt(data.startMoney);
			out.writeBoolean(data.campaignUnderway);
			break;
		case 2:
			for (int i = 0; i < data.battleScores.length; i++)
			{
				out.writeInt(data.battleScores[i]);
				out.writeInt(data.challengeScores[i]);
			}
			out.writeBoolean(data.hintsOff);
			out.writeBoolean(data.bonusUnlocked);
			out.writeBoolean(data.unlockPending);
			out.writeBoolean(data.savePending);
			break;
		case 3:
			out.writeBoolean(hasSave);
			break;
		case 4:
			out.writeBoolean(data.storyShown);
			break;
		}
		return bytes.toByteArray();
	}

	private void readRecord(int n, DataInputStream in) throws IOException
	{
		switch (n)
		{
		case 1:
			data.progress = in.readInt();
			for (int i = 0; i < data.cleared.length; i++)
			{
				data.cleared[i] = in.readBoolean();
			}
			in.readFully(data.loadout);
			data.rankIndex = in.readInt();
			data.battleScore = in.readInt();
			data.enemyHp = in.readInt();
			data.enemyHpGrowth = in.readInt();
			data.bounty = in.readInt();
			data.startMoney = in.readInt();
			data.campaignUnderway = in.readBoolean();
			break;
		case 2:
			for (int i = 0; i < data.battleScores.length; i++)
			{
				data.battleScores[i] = in.readInt();
				data.challengeScores[i] = in.readInt();
			}
			data.hintsOff = in.readBoolean();
			data.bonusUnlocked = in.readBoolean();
			data.unlockPending = in.readBoolean();
			data.savePending = in.readBoolean();
			break;
		case 3:
			hasSave = in.readBoolean();
			break;
		case 4:
			data.storyShown = in.readBoolean();
			break;
		}
	}

	// Purchase through SmsSender (status 4 sending, 1 paid, 2 failed, 3 denied). Item 0, the
	// activation, is the only one; number and text are placeholders.
	public final void startPurchase()
	{
		SmsSender.phoneNumber = "0000";
		SmsSender.messageText = "KICH HOAT";
		SmsSender.status = 4;
		skipInput = true;
		new Thread(new SmsSender()).start();
	}

	// drawTextLines shows pages from pageStart, so the purchase screens' scrollPos becomes a line.
	public final void updatePurchase()
	{
		pageStart = screen.scrollPos / GameView.fontHeight;
	}

	// The only place that activates the game.
	public final void continueAfterPurchase()
	{
		hasSave = true;
		setPhase((byte) 3);
		screen.startGame((byte) 3);
	}

	// Leaves the purchase without activating.
	public final void quit()
	{
		screen.startGame((byte) 2);
	}

	public final void openUrl(String url)
	{
		try
		{
			_Project.instance.platformRequest(url);
		}
		catch (ConnectionNotFoundException ex)
		{
		}
	}

	public static void clears()
	{
		Game.state = 0;
		Game.pendingState = 0;
		Game.started = false;
		Game.quitRequested = false;
	}

	public static byte state;

	// The state startGame enters once the transition covers the screen; -1 for none.
	public static byte pendingState;

	public static boolean started;

	public static boolean quitRequested;

	private GameScreen screen;

	public GameData data;

	public int counter;

	public byte index;

	public int menuItemNumber;

	public boolean hintVisible;

	public boolean skipInput;

	// The pre-battle tip page.
	public int tipPage;

	// Text pages: pages[pageIndex] lines pageStart to pageStart + pageSize - 1 at textX, textY.
	public String[][] pages;

	public int pageSize;

	public int pageStart;

	public int pageWidth;

	public int textX;

	public int textY;

	public int viewHeight;

	public int pageIndex;

	public int pageCount;

	public byte purchaseId;

	public boolean hasSave;

	public Player player;

	private byte tune;

	public boolean musicOn;

	public boolean soundOn;
}
