/**
 * Money and population of one stage.
 */
public final class Economy
{
	// Population cap for ranks 0 to 9: 10 before the first promotion, then as the promotion texts
	// of dialogue 19 name them.
	private static final int[] CAPS = { 10, 15, 20, 35, 50, 70, 90, 115, 140, 170 };

	public int money;

	public int population;

	public int popCap;

	// Price of 5 more population on stage 8.
	public int popPrice;

	private GameStage world;

	public Economy(GameStage world)
	{
		this.world = world;
	}

	public final void reset()
	{
		this.money = this.world.session.data.startMoney;
		this.population = 0;
		this.popCap = CAPS[this.world.session.data.rankIndex];
		this.popPrice = 5000;
	}

	public final boolean spend(int amount)
	{
		if (this.money < amount)
		{
			return false;
		}
		this.money -= amount;
		return true;
	}

	public final boolean takePopulation(int need)
	{
		if (this.population + need > this.popCap)
		{
			return false;
		}
		this.population += need;
		return true;
	}

	public final void addMoney(int amount)
	{
		this.money += amount;
	}

	public final void raisePopCap(int amount)
	{
		this.popCap += amount;
	}

	public final void freePopulation(int amount)
	{
		this.population -= amount;
	}
}
