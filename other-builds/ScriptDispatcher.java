/**
 * Routes one script opcode to the handler that executes it, passing the actor index, its state,
 * the script bytes and the argument position unchanged. Each case returns right after its handler,
 * so exactly one handler runs per call. An opcode with no case, such as 1, 4, 7, 8, 13 or 15, does
 * nothing. Handlers read their own arguments from the script: in the handlers shown, the first
 * read uses pos and later reads pass -1. Several handlers move GameWorld.scriptPointer or change
 * the shared condition-scope state in ConditionalBranchOp, so their order within a script matters.
 */
public class ScriptDispatcher {
    public static final void dispatch(int opcode, int actorIndex, ActorState actorState, byte[] script, int pos) {
        // Every case ends in return; a new case without one would fall into the next handler and
        // run two opcodes for one call.
        switch (opcode) {
            case 0:
                ScriptOp0.apply(actorIndex, actorState, script, pos);
                return;
            case 2:
                ScriptOp2.apply(actorIndex, actorState, script, pos);
                return;
            case 3:
                ScriptOp3.apply(actorIndex, actorState, script, pos);
                return;
            case 5:
                ScriptOp5.apply(actorIndex, actorState, script, pos);
                return;
            case 6:
                // Opcode 6 goes to a differently named entry point, FlagWriter.setHeaderFlag, so
                // its signature must keep matching the other handlers.
                FlagWriter.setHeaderFlag(actorIndex, actorState, script, pos);
                return;
            case 9:
                ScriptOp9.apply(actorIndex, actorState, script, pos);
                return;
            case 10:
                ScriptOp10.apply(actorIndex, actorState, script, pos);
                return;
            case 11:
                ScriptOp11.apply(actorIndex, actorState, script, pos);
                return;
            case 12:
                ScriptOp12.apply(actorIndex, actorState, script, pos);
                return;
            case 14:
                ScriptOp14.apply(actorIndex, actorState, script, pos);
                return;
            case 16:
                ScriptOp16.apply(actorIndex, actorState, script, pos);
                return;
            case 17:
                // Opcode 17 also uses a named method rather than apply, with the same five
                // arguments.
                ActorStateOp.updateActorState(actorIndex, actorState, script, pos);
                return;
            case 18:
                ScriptOp18.apply(actorIndex, actorState, script, pos);
                return;
            case 20:
                ScriptOp20.apply(actorIndex, actorState, script, pos);
                return;
            case 21:
                ScriptOp21.apply(actorIndex, actorState, script, pos);
                return;
            case 23:
                SyncPositionOp.syncPosition(actorIndex, actorState, script, pos);
                return;
            case 24:
                // Opcode 24 sets X then Y velocity from two values, each shifted left 8, e.g. 2
                // becomes 512.
                SetPairOp.apply(actorIndex, actorState, script, pos);
                return;
            case 25:
                ScriptOp25.apply(actorIndex, actorState, script, pos);
                return;
            case 26:
                // Opcode 26 sets the delay from one value shifted left 8 and then normalized.
                SetDelayOp.apply(actorIndex, actorState, script, pos);
                return;
            case 27:
                ScriptOp27.apply(actorIndex, actorState, script, pos);
                return;
            case 28:
                ScriptOp28.apply(actorIndex, actorState, script, pos);
                return;
            case 29:
                ScriptOp29.apply(actorIndex, actorState, script, pos);
                return;
            case 33:
                ScriptOp33.apply(actorIndex, actorState, script, pos);
                return;
            case 34:
                // Opcode 34 reads its angle before clearing flag 4096, and may reset the actor
                // before the new direction is applied.
                ClearFlagAndSetOp.apply(actorIndex, actorState, script, pos);
                return;
            case 35:
                ScriptOp35.apply(actorIndex, actorState, script, pos);
                return;
            case 36:
                ScriptOp36.apply(actorIndex, actorState, script, pos);
                return;
            case 37:
                ScriptOp37.apply(actorIndex, actorState, script, pos);
                return;
            case 38:
                ScriptOp38.apply(actorIndex, actorState, script, pos);
                return;
            case 39:
                ScriptOp39.apply(actorIndex, actorState, script, pos);
                return;
            case 40:
                ScriptOp40.apply(actorIndex, actorState, script, pos);
                return;
            case 41:
                ScriptOp41.apply(actorIndex, actorState, script, pos);
                return;
            case 42:
                // Opcode 42 is a separate sound handler from opcode 93 and is reached through its
                // own playSound method.
                PlaySoundOp2.playSound(actorIndex, actorState, script, pos);
                return;
            case 43:
                ScriptOp43.apply(actorIndex, actorState, script, pos);
                return;
            case 44:
                // Opcode 44 reads the value first and the variable id second, so scripts must
                // encode them in that order.
                SetVariableOp.apply(actorIndex, actorState, script, pos);
                return;
            case 45:
                ScriptOp45.apply(actorIndex, actorState, script, pos);
                return;
            case 46:
                ScriptOp46.apply(actorIndex, actorState, script, pos);
                return;
            case 47:
                ScriptOp47.apply(actorIndex, actorState, script, pos);
                return;
            case 48:
                ScriptOp48.apply(actorIndex, actorState, script, pos);
                return;
            case 49:
                ScriptOp49.apply(actorIndex, actorState, script, pos);
                return;
            case 50:
                ScriptOp50.apply(actorIndex, actorState, script, pos);
                return;
            case 51:
                // Opcode 51 always clears the three mode flag bits. Only mode 0 or 1 then sets
                // them again and tries to place the actor on the map.
                SetPlayModeOp.apply(actorIndex, actorState, script, pos);
                return;
            case 52:
                ScriptOp52.apply(actorIndex, actorState, script, pos);
                return;
            case 53:
                ScriptOp53.apply(actorIndex, actorState, script, pos);
                return;
            case 54:
                ScriptOp54.apply(actorIndex, actorState, script, pos);
                return;
            case 56:
                // Opcode 56 moves this actor relative to another active actor and leaves it in
                // place when the target is negative or inactive.
                MoveActorOp.apply(actorIndex, actorState, script, pos);
                return;
            case 57:
                ScriptOp57.apply(actorIndex, actorState, script, pos);
                return;
            case 58:
                ScriptOp58.apply(actorIndex, actorState, script, pos);
                return;
            case 60:
                ScriptOp60.apply(actorIndex, actorState, script, pos);
                return;
            case 62:
                // Opcode 62 is handled by CounterRelease.releaseSlot with the same arguments as
                // the other handlers.
                CounterRelease.releaseSlot(actorIndex, actorState, script, pos);
                return;
            case 63:
                ScriptOp63.apply(actorIndex, actorState, script, pos);
                return;
            case 65:
                ScriptOp65.apply(actorIndex, actorState, script, pos);
                return;
            case 66:
                // Opcodes 66, 67 and 68 work as a set. A 66 with a negative offset opens a scope
                // that only a 68 closes, and nesting deeper than four scopes overruns the result
                // array.
                ConditionalBranchOp.apply(actorIndex, actorState, script, pos);
                return;
            case 67:
                // Opcode 67 jumps only when a test in the current scope has already passed.
                AddIfTrueOp.apply(actorIndex, actorState, script, pos);
                return;
            case 68:
                // Opcode 68 only lowers the scope depth and reads no arguments from the script.
                PopBranchOp.apply(actorIndex, actorState, script, pos);
                return;
            case 69:
                ScriptOp69.apply(actorIndex, actorState, script, pos);
                return;
            case 70:
                ScriptOp70.apply(actorIndex, actorState, script, pos);
                return;
            case 71:
                ScriptOp71.apply(actorIndex, actorState, script, pos);
                return;
            case 72:
                ScriptOp72.apply(actorIndex, actorState, script, pos);
                return;
            case 74:
                ScriptOp74.apply(actorIndex, actorState, script, pos);
                return;
            case 76:
                ScriptOp76.apply(actorIndex, actorState, script, pos);
                return;
            case 79:
                ScriptOp79.apply(actorIndex, actorState, script, pos);
                return;
            case 80:
                // Opcode 80 goes to ReturnOrCallOp.returnOrCall, again with the standard five
                // arguments.
                ReturnOrCallOp.returnOrCall(actorIndex, actorState, script, pos);
                return;
            case 83:
                ScriptOp83.apply(actorIndex, actorState, script, pos);
                return;
            case 84:
                ScriptOp84.apply(actorIndex, actorState, script, pos);
                return;
            case 85:
                ScriptOp85.apply(actorIndex, actorState, script, pos);
                return;
            case 86:
                ScriptOp86.apply(actorIndex, actorState, script, pos);
                return;
            case 87:
                ScriptOp87.apply(actorIndex, actorState, script, pos);
                return;
            case 88:
                ScriptOp88.apply(actorIndex, actorState, script, pos);
                return;
            case 89:
                ScriptOp89.apply(actorIndex, actorState, script, pos);
                return;
            case 90:
                ScriptOp90.apply(actorIndex, actorState, script, pos);
                return;
            case 91:
                ScriptOp91.apply(actorIndex, actorState, script, pos);
                return;
            case 92:
                ScriptOp92.apply(actorIndex, actorState, script, pos);
                return;
            case 93:
                // Opcode 93 plays a sound from two script arguments with a fixed 0 as the last
                // argument.
                PlaySoundOp.apply(actorIndex, actorState, script, pos);
                return;
            case 94:
                ScriptOp94.apply(actorIndex, actorState, script, pos);
                return;
            case 95:
                ScriptOp95.apply(actorIndex, actorState, script, pos);
                return;
            case 96:
                ScriptOp96.apply(actorIndex, actorState, script, pos);
                return;
            case 97:
                ScriptOp97.apply(actorIndex, actorState, script, pos);
                return;
        }
    }
}
