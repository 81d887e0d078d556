/**
 * Shared by the world map and the dialogues: how many of world-map slots 2 to 4 are cleared,
 * counted before the progress-4 dialogues are chosen.
 */
public final class GameState
{
	static
	{
		cinitclone();
	}

	public static void cinitclone()
	{
		GameState.clearedSlotCount = 0;
	}

	public static void clears()
	{
		GameState.clearedSlotCount = 0;
	}

	public static int clearedSlotCount;
}
