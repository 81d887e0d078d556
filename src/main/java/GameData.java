/**
 * The save: the campaign (record 1), the score tables and options (record 2) and storyShown
 * (record 4). Game reads and writes the records.
 */
public final class GameData
{
	static
	{
		Static.regClass(9);
		cinitclone();
	}

	public static void cinitclone()
	{
		// Unit slots for ranks 1 to 9, as the promotion texts of dialogue 19 name them.
		GameData.slotTable = new byte[] { 3, 3, 4, 4, 4, 5, 5, 5, 6 };
	}

	public GameData()
	{
		clearStage();
		savePending = true;
	}

	public final int slotCount()
	{
		return GameData.slotTable[rankIndex - 1];
	}

	// Towers 0 to 3 from the start, one more with each stage won; all of them once the bonus is
	// open.
	public final boolean[] unlockedArsenal()
	{
		boolean[] unlocked = new boolean[12];
		for (int i = 0; i < unlocked.length; i++)
		{
			unlocked[i] = bonusUnlocked || i <= progress + 3;
		}
		return unlocked;
	}

	// World-map slots 0 to progress; slot 0 is always open.
	public final boolean[] enabledSlots()
	{
		boolean[] enabled = new boolean[8];
		for (int i = 0; i < enabled.length; i++)
		{
			enabled[i] = i <= progress;
		}
		return enabled;
	}

	// True while winning the stage being fought raises the rank: GameStage polls it during the
	// battle for the congratulations of dialogue 19 on the world map that follows.
	public final boolean isFinished()
	{
		return GameStage.stage < 8 && !cleared[GameStage.stage];
	}

	// New campaign, difficulty normal.
	public final void clearStage()
	{
		progress = 0;
		cleared = new boolean[9];
		loadout = new byte[] { -1, -1, -1, -1, -1, -1 };
		rankIndex = 1;
		cashA = 0;
		newGame = false;
		storyShown = false;
		mapX = 30;
		mapY = 20;
		mapW = 9;
		mapH = 280;
	}

	// A run starts: the challenge score counts from 0.
	public final void startSession()
	{
		cashB = 0;
	}

	// The campaign is complete.
	public final void saveGame()
	{
		progress = 0;
		newGame = false;
	}

	// After a victory: progress is the number of stages won; the rank follows it.
	public final void resetCampaign()
	{
		progress = 0;
		for (int i = 0; i < 8; i++)
		{
			if (cleared[i])
			{
				progress++;
			}
		}
		rankIndex = Math.min(progress + 1, 9);
	}

	public final void loadWorldMap()
	{
		insertScore(battleScores, cashA);
	}

	public final void loadSpecialMap()
	{
		insertScore(challengeScores, cashB);
	}

	// After the ending has been written.
	public final void startLevel()
	{
		clearStage();
	}

	// Keeps the table in descending order; the lowest score drops out.
	private static void insertScore(int[] table, int score)
	{
		for (int i = 0; i < table.length; i++)
		{
			if (score > table[i])
			{
				int lower = table[i];
				table[i] = score;
				score = lower;
			}
		}
	}

	public static void clears()
	{
		GameData.slotTable = null;
	}

	private static byte[] slotTable;

	public int progress;

	public boolean[] cleared;

	public byte[] loadout;

	public int rankIndex;

	// Enemy hit points (mapX, mapY), bounty (mapW) and starting money (mapH).
	public int mapX;

	public int mapY;

	public int mapW;

	public int mapH;

	// Campaign score and challenge score.
	public int cashA;

	public int cashB;

	public int[] battleScores = new int[5];

	public int[] challengeScores = new int[5];

	public boolean hintsOff;

	public boolean bonusUnlocked;

	public boolean unlockFlag;

	// A campaign is under way.
	public boolean newGame;

	public boolean savePending;

	public boolean storyShown;
}
