/**
 * Tracks a countdown in wall-clock milliseconds that can be paused, resumed and forced to expire.
 * Construction calls start, which leaves the timer paused at its full duration, so resume must be
 * called before time begins to run down.
 */
public final class CountdownTimer
{
	
	private long duration;
	private long pausedAt;
	private long startTime;
	private boolean paused;
	
	public CountdownTimer(long duration)
	{
		this.duration = duration;
		this.start();
	}
	
	public final void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public final void start()
	{
		this.paused = true;
		this.pausedAt = System.currentTimeMillis();
		this.startTime = this.pausedAt;
	}
	
	public final void expire()
	{
		this.startTime = 0L;
	}
	
	public final long getDuration()
	{
		return this.duration;
	}
	
	/**
	 * While paused the now terms cancel, freezing the value at startTime + duration - pausedAt;
	 * running with startTime 1000, duration 5000 and now 3000 gives 3000.
	 */
	public final long getRemaining()
	{
		long now = System.currentTimeMillis();
		long remaining = this.startTime + this.duration - now +
								(this.paused ? now - this.pausedAt : 0L);
		return remaining > 0L ? remaining : 0L;
	}
	
	public final void resume()
	{
		if (this.paused)
		{
			this.paused = false;
			this.startTime += System.currentTimeMillis() - this.pausedAt;
		}
	}
	
	public final void pause()
	{
		if (!this.paused)
		{
			this.paused = true;
			this.pausedAt = System.currentTimeMillis();
		}
	}
	
}
