/**
 * Array-backed list of the battle's actors (units, enemies, projectiles, effects, birds) and of
 * the message log lines. size is live: elements remove themselves inside the callers' loops.
 */
public final class ActorList
{
	public int size;

	private Object[] items = new Object[16];

	public final Object get(int index)
	{
		return this.items[index];
	}

	public final void add(Object item)
	{
		if (this.size == this.items.length)
		{
			Object[] bigger = new Object[this.size * 2];
			System.arraycopy(this.items, 0, bigger, 0, this.size);
			this.items = bigger;
		}
		this.items[this.size++] = item;
	}

	public final void remove(Object item)
	{
		for (int i = 0; i < this.size; i++)
		{
			if (this.items[i] == item)
			{
				this.removeAt(i);
				return;
			}
		}
	}

	public final void removeAt(int index)
	{
		System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
		this.items[--this.size] = null;
	}

	public final boolean contains(Object item)
	{
		for (int i = 0; i < this.size; i++)
		{
			if (this.items[i] == item)
			{
				return true;
			}
		}
		return false;
	}

	public final boolean isEmpty()
	{
		return this.size == 0;
	}
}
