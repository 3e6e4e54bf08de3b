/*
 * Reads a keyframe table of times, animation ids and loop flags from a stream, then on each update
 * turns one child Animation on or off and positions it from the last keyframe at or before the
 * given time. draw only renders that child when it exists.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class EventTrack
extends PositionedEntity {
    private Animation animation;
    private int[] frameTimes;
    private byte[] animIds;
    private boolean[] loopFlags;

    public EventTrack(Animation animation, DataInputStream dataInputStream) throws IOException {
        super(animation, dataInputStream);
        // The count is a signed short, so a negative value makes the array allocations throw
        // NegativeArraySizeException. Zero entries leave no animation, and update then returns
        // early.
        short count = dataInputStream.readShort();
        this.frameTimes = new int[count];
        this.animIds = new byte[count];
        this.loopFlags = new boolean[count];
        for (int i = 0; i < count; ++i) {
            this.frameTimes[i] = dataInputStream.readInt();
            this.animIds[i] = dataInputStream.readByte();
            this.loopFlags[i] = dataInputStream.readByte() != 0;
            // Only the first entry's id builds the animation, which stays disabled until update
            // reaches a looping keyframe.
            if (this.animation != null) continue;
            this.animation = new Animation(this.animIds[i]);
            this.animation.setEnabled(false);
        }
    }

    @Override
    public final void update(int time) {
        if (this.updated) {
            return;
        }
        super.update(time);
        if (this.animation == null) {
            return;
        }
        if (!this.owner.enabled) {
            this.animation.setEnabled(false);
            return;
        }
        // findKeyframe leaves its result in the shared static PositionedEntity.keyPrev, -1 when
        // time precedes every entry.
        PositionedEntity.findKeyframe(time, this.frameTimes);
        if (PositionedEntity.keyPrev != -1 && this.loopFlags[PositionedEntity.keyPrev]) {
            this.animation.setEnabled(true);
            // Time is wrapped first by the owner's length, then by the animation's. For example,
            // time 250 with the keyframe at 100, owner length 1000 and animation length 60 gives
            // 150, then 30.
            int localTime = (time - this.frameTimes[PositionedEntity.keyPrev]) % this.owner.length;
            this.animation.offsetX = this.owner.offsetX;
            this.animation.offsetY = this.owner.offsetY;
            this.animation.setPosition(localTime % this.animation.length);
            return;
        }
        this.animation.setEnabled(false);
    }

    @Override
    public final void draw() {
        if (this.animation != null) {
            this.animation.draw();
        }
    }
}
