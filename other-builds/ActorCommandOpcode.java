/**
 * Opcode 44 reads a period and then an initial delay as shorts from the script, and schedules a
 * timer for the actor numbered instr.
 */
public class ActorCommandOpcode
{
    public static final void execute(int instr, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        int targettedActor = instr;
        int period = tgtEntity.readShort(actor, localVar, false);
        int initialDelay = tgtEntity.readShort(actor, -1, false);
        ActorLayerManager.scheduleTimer(targettedActor, initialDelay, period);
    }

}
