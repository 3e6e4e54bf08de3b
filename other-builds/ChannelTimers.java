/**
 * Five countdown timers, indexed by channel 0 to 4 and kept in static parallel arrays. start arms
 * a one-shot countdown, and startRepeating also reloads the timer with the same duration each time
 * it runs out. tick subtracts the elapsed time and reports whether the timer expired during this
 * call.
 */
public class ChannelTimers
{
	private static boolean active[] = new boolean[5];
	private static int remaining[] = new int[5];
	private static int repeatCount[] = new int[5];
	
	public static boolean isActive( final int channel )
	{
	    return active[channel];
	}
	
	public static void start( final int channel, final int duration )
	{
		repeatCount[channel] = 0;
		
		remaining[channel] = duration;
		
		active[channel] = true;
	}
	
	public static void startRepeating( final int channel, final int duration )
	{
		start( channel, duration );
		
		repeatCount[channel] = duration;
	}
	
	public static boolean tick(final int channel, final int delta)
	{
		boolean expired = false;
		
		if( active[channel] )
		{
			remaining[channel] -= delta;
			
			if( remaining[channel] <= 0 )
			{
				if( repeatCount[channel] > 0 )
				{		
					// Any overshoot carries over: with duration 100, remaining 10 and delta 30,
					// remaining becomes -20 + 100 = 80.
					remaining[channel] += repeatCount[channel];
				}
				else
				{
					active[channel] = false;
				}
				expired = true;
			}
		}
		
		return expired;
	}
}
