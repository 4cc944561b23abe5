public final class CountdownTimer
{
	
	private long duration;
	private long startTime;
	private long elapsed;
	private boolean running;
	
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
		this.running = true;
		this.startTime = System.currentTimeMillis();
		this.elapsed = this.startTime;
	}
	
	public final void reset()
	{
		this.elapsed = 0L;
	}
	
	public final long getDuration()
	{
		return this.duration;
	}
	
	public final long getRemaining()
	{
		long now = System.currentTimeMillis();
		long remaining = this.elapsed + this.duration - now +
								(this.running ? now - this.startTime : 0L);
		return remaining > 0L ? remaining : 0L;
	}
	
	public final void pause()
	{
		if (this.running)
		{
			this.running = false;
			this.elapsed += System.currentTimeMillis() - this.startTime;
		}
	}
	
	public final void resume()
	{
		if (!this.running)
		{
			this.running = true;
			this.startTime = System.currentTimeMillis();
		}
	}
	
}
