/**
 * Decrements the shared ConditionalBranchOp.callDepth; none of the parameters is read.
 */
public class CounterRelease
{
	public static final void releaseSlot( final int pallet, final ActorState aux, final byte[] r1, final int slot )
	{		
		ConditionalBranchOp.callDepth--;
	}
}
