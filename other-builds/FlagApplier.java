/**
 * Sets ActorPicker.flaggedIndex to index when the data byte is non-zero, otherwise to -1.
 */
public class FlagApplier {
    public static final void applyFlag(int index, Sprite sprite, byte[] data, int pos) {
        if (sprite.readByte(data, pos, false) != 0) {
            ActorPicker.flaggedIndex = index;
        } else {
            ActorPicker.flaggedIndex = -1;
        }
    }
}
