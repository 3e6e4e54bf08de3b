/**
 * Routes one script instruction to its handler by opcode number, passing the other four arguments
 * through unchanged. Handlers read their operands from data through the sprite, with the last
 * argument going to their first read. Opcodes without a case do nothing and read no operands.
 */
public class OpcodeDispatcher
{
  /**
   * i is forwarded as each handler's first argument, and ActorCommandOpcode and CopyPositionOpcode
   * use it as an actor index.
   */
  public static final void dispatch(final int instr, final int i, final Sprite actor, final byte[] data, int tgtChannel)
    {
        switch (instr)
        {
         case 0:
            ScriptDrawSpriteOp.execute(i, actor, data, tgtChannel);
            break;
        case 2:
            ScriptDrawSpriteLoopOp.execute(i, actor, data, tgtChannel);
            break;
        case 3:
            ZeroCounterHandler.execute(i, actor, data, tgtChannel);
            break;
        case 5:
            FlagDecoder.decodeFlag(i, actor, data, tgtChannel);
            break;
        case 6:
            ScriptOpcode6.execute(i, actor, data, tgtChannel);
            break;
        case 9:
            ScriptOpcode9.execute(i, actor, data, tgtChannel);
            break;
        case 10:
            ScriptOpcode10.execute(i, actor, data, tgtChannel);
            break;
        case 11:
            ScriptInvokeOp.execute(i, actor, data, tgtChannel);
            break;
        case 12:
            ScriptSendEventOp.execute(i, actor, data, tgtChannel);
            break;
        case 14:
            ScriptOpcode14.execute(i, actor, data, tgtChannel);
            break;
        case 16:
            ShapeUpdater.apply(i, actor, data, tgtChannel);
            break;
        case 17:
            ScriptSetLayerState.execute(i, actor, data, tgtChannel);
            break;
        case 18:
            ColorEntryWriter.storeColorEntry(i, actor, data, tgtChannel);
            break;
        case 20:
            ScriptOpcode20.execute(i, actor, data, tgtChannel);
            break;
        case 21:
            ScriptOpcode21.execute(i, actor, data, tgtChannel);
            break;
        case 23:
            ScriptSetPosition.execute(i, actor, data, tgtChannel);
            break;
        case 24:
            // 24 stores two script shorts, scaled by 256, as the sprite's minimum bounds.
            SetPositionOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 25:
            ScriptSetModeOp.execute(i, actor, data, tgtChannel);
            break;
        case 26:
            // 26 scales one short by 256 and passes it through CollisionSystem.scaleDown into the
            // x limit.
            SetScaledPositionOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 27:
            SpriteReader.readPosition(i, actor, data, tgtChannel);
            break;
        case 28:
            ObjectFlagUpdater.applyObjectUpdate(i, actor, data, tgtChannel);
            break;
        case 29:
            ScriptOpcode29.execute(i, actor, data, tgtChannel);
            break;
        case 33:
            ScriptSetOffsetOp.execute(i, actor, data, tgtChannel);
            break;
        case 34:
            JumpOp.execute(i, actor, data, tgtChannel);
            break;
        case 35:
            ScriptOpcode35.execute(i, actor, data, tgtChannel);
            break;
        case 36:
            ValueSetOp.execute(i, actor, data, tgtChannel);
            break;
        case 37:
            ScriptOpcode37.execute(i, actor, data, tgtChannel);
            break;
        case 38:
            ActorClamp.clampPosition(i, actor, data, tgtChannel);
            break;
        case 39:
            MoveEntityOp.moveToward(i, actor, data, tgtChannel);
            break;
        case 40:
            PositionStep.apply(i, actor, data, tgtChannel);
            break;
        case 41:
            AudioParamApplier.applyAudio(i, actor, data, tgtChannel);
            break;
        case 42:
            ScriptSetFlags.execute(i, actor, data, tgtChannel);
            break;
        case 43:
            FlagApplier.applyFlag(i, actor, data, tgtChannel);
            break;
        case 44:
            // 44 schedules a timer for actor i from two script shorts.
            ActorCommandOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 45:
            ByteOpcode.storeByteValue(i, actor, data, tgtChannel);
            break;
        case 46:
            ScriptOpcode46.execute(i, actor, data, tgtChannel);
            break;
        case 47:
            ScriptSetScrollOp.execute(i, actor, data, tgtChannel);
            break;
        case 48:
            ScriptSetStatsOp.execute(i, actor, data, tgtChannel);
            break;
        case 49:
            FlagOpcode.setFlagFromStream(i, actor, data, tgtChannel);
            break;
        case 50:
            ScriptConditionOp.execute(i, actor, data, tgtChannel);
            break;
        case 51:
            // 51 sets collision state bits from a rule byte.
            SetFlagOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 52:
            ExtraParamApplier.applyTargetSlot(i, actor, data, tgtChannel);
            break;
        case 53:
            ScriptFlagSetOp.execute(i, actor, data, tgtChannel);
            break;
        case 54:
            ScriptStoreValueOp.execute(i, actor, data, tgtChannel);
            break;
        case 56:
            // 56 moves the sprite to another actor's position plus an offset.
            CopyPositionOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 57:
            ScriptOpcode57.execute(i, actor, data, tgtChannel);
            break;
        case 58:
            ScriptResetOp.execute(i, actor, data, tgtChannel);
            break;
        case 60:
            ToggleFlagHandler.execute(i, actor, data, tgtChannel);
            break;
        case 62:
            ScriptOpcode62.execute(i, actor, data, tgtChannel);
            break;
        case 63:
            StepDecoder.decodeStep(i, actor, data, tgtChannel);
            break;
        case 65:
            CounterDecrement.decrementCounter(i, actor, data, tgtChannel);
            break;
        case 66:
            // 66, 67 and 68 work as a group. 66 opens or continues an IF level and may jump, 67
            // adds to loopStart only while the level is true, and 68 pops a level.
            IfCompareOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 67:
            ConditionalAddOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 68:
            PopConditionOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 69:
            ScriptRandomChanceOp.execute(i, actor, data, tgtChannel);
            break;
        case 70:
            CounterAddHandler.execute(i, actor, data, tgtChannel);
            break;
        case 71:
            NoOpHandler.execute(i, actor, data, tgtChannel);
            break;
        case 72:
            ArithmeticOp.apply(i, actor, data, tgtChannel);
            break;
        case 74:
            ScriptOpcode74.execute(i, actor, data, tgtChannel);
            break;
        case 76:
            NoOpOpcode.skipOperation(i, actor, data, tgtChannel);
            break;
        case 79:
            ParamApplyHandler.execute(i, actor, data, tgtChannel);
            break;
        case 80:
            ScriptBranch.execute(i, actor, data, tgtChannel);
            break;
        case 83:
            ScriptOpcode83.execute(i, actor, data, tgtChannel);
            break;
        case 84:
            EntityRemover.removeEntity(i, actor, data, tgtChannel);
            break;
        case 85:
            ScriptOpcode85.execute(i, actor, data, tgtChannel);
            break;
        case 86:
            CheckpointOpcode.recordPlayerState(i, actor, data, tgtChannel);
            break;
        case 87:
            ScriptOpcode87.execute(i, actor, data, tgtChannel);
            break;
        case 88:
            ScriptOpcode88.execute(i, actor, data, tgtChannel);
            break;
        case 89:
            BoolFlagOp.applyFlag(i, actor, data, tgtChannel);
            break;
        case 90:
            ScriptConfirmOp.execute(i, actor, data, tgtChannel);
            break;
        case 91:
            DialogTriggerDecoder.decodeDialog(i, actor, data, tgtChannel);
            break;
        case 92:
            SpriteHelper.reset(i, actor, data, tgtChannel);
            break;
        case 93:
            // 93 passes two script bytes to DialogManager.showText.
            PlayTriggerOpcode.execute(i, actor, data, tgtChannel);
            break;
        case 94:
            ScriptShowMessageOp.execute(i, actor, data, tgtChannel);
            break;
        case 95:
            ScriptOpcode95.execute(i, actor, data, tgtChannel);
            break;
        case 96:
            VisibilityCommand.apply(i, actor, data, tgtChannel);
            break;
        case 97:
            ScriptEnableFlagOp.execute(i, actor, data, tgtChannel);
            break;
        }
    }

}
