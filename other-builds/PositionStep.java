/**
 * Script command that reads a step size, sets bit 0x40000 of the sprite's option flags, and sets
 * each axis target to the step shifted left 8, signed toward the bound minimum; an axis already
 * equal to its minimum keeps its target.
 */
public class PositionStep {

    public static final void apply(int i, Sprite sprite, byte[] script, int pc) {
        int delta = sprite.readShort(script, pc, true);
        sprite.optionFlags |= 0x40000;
        if (sprite.getBoundMinX() < sprite.getPosX())
            sprite.setTargetX(-delta << 8);
        else if (sprite.getBoundMinX() > sprite.getPosX())
            sprite.setTargetX(delta << 8);
        if (sprite.getBoundMinY() < sprite.getPosY())
            sprite.setTargetY(-delta << 8);
        else if (sprite.getBoundMinY() > sprite.getPosY())
            sprite.setTargetY(delta << 8);
    }
}
