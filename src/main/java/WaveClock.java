import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The waves of one stage. Before each wave a countdown runs 1..99 ticks; then the wave's enemies
 * leave the spawn points one every SPAWN_GAP ticks, taking turns between the spawns. Every fifth
 * wave flies. Stage 8 never ends. Also moves the enemies.
 */
public final class WaveClock
{
	private static final int SPAWN_GAP = 12;

	public int waveIndex;

	public int total; // waves in the stage (0 on the endless stage 8)

	public boolean allReleased; // every wave released

	public byte type; // enemy type of the current wave

	public boolean airWave; // an air wave is being released

	public int phase; // ticks since the current wave's release began

	Image[] images; // per enemy type

	int[][] dist; // path steps to the exit, -1 off the path

	int exitX;

	int exitY;

	private GameStage world;

	private int[] spawns; // cell index x + y * width

	private int countdown;

	private int left; // enemies of the current wave still to release

	private AnimationPlayer gate;

	public WaveClock(GameStage world, Game game)
	{
		this.world = world;
		SceneMap map = world.map;
		this.images = new Image[6];
		for (int i = 0; i < this.images.length; i++)
		{
			this.images[i] = Util.loadImage(new StringBuffer("enemy/enemy").append(i).toString());
		}
		int w = map.width;
		int cells = w * map.height;
		int count = 0;
		this.dist = new int[w][map.height];
		for (int i = 0; i < cells; i++)
		{
			int t = map.tileAt(i % w, i / w);
			this.dist[i % w][i / w] = -1;
			if (t >= 5 && t <= 8)
			{
				count++;
			}
			if (t == 9)
			{
				this.exitX = i % w;
				this.exitY = i / w;
			}
		}
		this.spawns = new int[count];
		count = 0;
		for (int i = 0; i < cells; i++)
		{
			int t = map.tileAt(i % w, i / w);
			if (t >= 5 && t <= 8)
			{
				this.spawns[count++] = i;
			}
		}
		// Breadth-first from the exit over the path cells (1..10).
		int[] queue = new int[cells];
		int head = 0;
		int tail = 0;
		queue[tail++] = this.exitX + this.exitY * w;
		this.dist[this.exitX][this.exitY] = 0;
		while (head < tail)
		{
			int c = queue[head++];
			int x = c % w;
			int y = c / w;
			for (int k = 0; k < 4; k++)
			{
				int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0);
				int ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
				if (nx >= 0 && ny >= 0 && nx < w && ny < map.height && this.dist[nx][ny] < 0 && map.tileAt(nx, ny) >= 1
						&& map.tileAt(nx, ny) <= 10)
				{
					this.dist[nx][ny] = this.dist[x][y] + 1;
					queue[tail++] = nx + ny * w;
				}
			}
		}
		this.total = GameStage.stage == 8 ? 0 : 10 + 2 * GameStage.stage;
		this.type = typeOf(0);
		this.gate = new AnimationPlayer(world.teleporterSprite);
	}

	// 0 1 2 3, then the air wave; every tenth wave from the ninth brings the heavies.
	private static byte typeOf(int wave)
	{
		if ((wave + 1) % 5 == 0)
		{
			return 4;
		}
		if (wave % 10 == 8)
		{
			return 5;
		}
		return (byte) (wave % 5);
	}

	/** Moves the enemies and runs the waves; returns the countdown, 0 while a wave is released. */
	public final int tick()
	{
		for (int i = this.world.enemies.size - 1; i >= 0; i--)
		{
			((Enemy) this.world.enemies.get(i)).move();
		}
		if (this.allReleased)
		{
			return 0;
		}
		if (this.left == 0)
		{
			if (++this.countdown < 100)
			{
				return this.countdown;
			}
			this.countdown = 0;
			this.left = this.type == 5 ? 2 + this.waveIndex / 10 : 6 + this.waveIndex / 2;
			this.airWave = this.type == 4;
			this.phase = 0;
		}
		if (this.phase++ % SPAWN_GAP == 0)
		{
			int cell = this.spawns[this.left % this.spawns.length];
			SceneMap map = this.world.map;
			this.world.enemies.add(new Enemy(this.world, this, this.type, this.waveIndex, cell % map.width, cell / map.width));
			if (--this.left == 0)
			{
				this.airWave = false;
				if (GameStage.stage != 8 && this.waveIndex + 1 >= this.total)
				{
					this.allReleased = true;
				}
				else
				{
					this.waveIndex++;
					this.type = typeOf(this.waveIndex);
				}
			}
		}
		return 0;
	}

	/** The teleporters on the spawn points. */
	public final void paint(Graphics g)
	{
		int w = this.world.map.width;
		for (int i = 0; i < this.spawns.length; i++)
		{
			this.gate.draw(g, (this.spawns[i] % w) * 32 - this.world.cameraX, (this.spawns[i] / w) * 32 - this.world.cameraY);
		}
		this.gate.nextFrame();
	}
}
