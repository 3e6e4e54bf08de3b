/**
 * Stores the operand read from r1 at slot into aux.headerFlags, with bits 16 and 17 forced on.
 */
public class FlagWriter
{
	public static final void setHeaderFlag( final int register, final ActorState aux, final byte[] r1, final int slot )
	{
		aux.headerFlags = ( 0x3 << 0x10 ) | aux.readOperand( r1, slot, false );
	}
}
