/*
 * Loads a binary resource into an array of typed frame objects and drives one time cursor over
 * them. The header holds width, height, total length and a frame count; then, for each frame, a
 * type byte picks the class that reads the rest of that record. If an IndexedOffsetTable frame is
 * present, it splits the timeline into sequences, and getFrameTime and getDuration give a
 * sequence's start and end. advance and setTime move the time, and refresh pushes it to every
 * frame. render draws each frame whose bit in flags is clear.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class FrameSequence {
    public int x = 0;
    public int y = 0;
    public boolean wrap = true;
    public int width;
    public int height;
    /**
     * Frames in stream order; getFrame uses the raw index, while getSpriteByIndex counts only
     * SlopedTile entries.
     */
    private PositionedEntity[] frames;
    /**
     * Holds the last table frame read; while null, the whole length counts as one sequence
     * starting at 0.
     */
    private IndexedOffsetTable offsets;
    // a set bit hides the frame with that index when rendering
    private int flags;
    private int length;
    private int time = 0;
    /**
     * -1 until a sequence is started; it is passed to the offset table as is.
     */
    private int sequence = -1;
    private int nextSequence = -1;
    private boolean visible = true;
    private boolean finished = false;

    public FrameSequence(int resId) {
        offsets = null;
        flags = 0;
        DataInputStream in = ResourceLoader.openStream(resId);
        try {
            width = in.readShort();
            height = in.readShort();
            length = in.readInt();
            frames = new PositionedEntity[in.readShort()];
            for (int f = 0; f < frames.length; f++) {
                switch (in.readByte()) {
                    case 0:
                        frames[f] = new SpriteAnimation(this, in);
                        break;
                    case 1:
                        frames[f] = new AnimatedEntity(this, in);
                        break;
                    case 2:
                        frames[f] = new AnimatedSpriteLayer(this, in);
                        break;
                    case 5:
                        // The table is both a frame in the array and the sequence lookup used by
                        // getDuration and getFrameTime.
                        frames[f] = offsets = new IndexedOffsetTable(this, in);
                        break;
                    case 6:
                        frames[f] = new SlopedTile(this, in);
                        break;
                    case 7:
                        frames[f] = new SoundFrame(this, in);
                        break;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // Pushes time 0 to every frame, so the freshly loaded frames start from a known state.
        refresh();
    }
    
    public int getDuration(int sequence) {
        if(offsets != null) {
            return offsets.getOffset(sequence);
        }
        return length;
    }
    
    public int getFrameTime(int sequence) {
        if(offsets != null) {
            return offsets.getOffsetBefore(sequence);
        }
        return 0;
    }
    
    public int getLength() {
        return length;
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    /**
     * index counts SlopedTile frames only: index 1 returns the second SlopedTile and skips frames
     * of other types. It returns null when there are fewer.
     */
    public SlopedTile getSpriteByIndex(int index) {
        for(int f = 0; f < frames.length; f++) {
            if(frames[f] instanceof SlopedTile) {
                if(index == 0) {
                    return (SlopedTile) frames[f];
                } else {
                    index--;
                }
            }
        }
        return null;
    }
    
    public PositionedEntity getFrame(int id) {
        return frames[id];
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Every updated flag is cleared before the first update call, so no frame's update sees a flag
     * left over from the previous refresh.
     */
    public void refresh() {
        for(int f = 0; f < frames.length; f++) {
            frames[f].updated = false;
        }
        for(int f = 0; f < frames.length; f++) {
            frames[f].update(time);
        }
    }
    private void onAdvance(int start, int end) {
    }
    
    /**
     * rewind ignores id and uses sequence -1; otherwise the time jumps to the start of sequence
     * id.
     */
    public void startSequence(int id, boolean rewind) {
        if(rewind) {
            sequence = -1;
        } else {
            sequence = id;
        }
        setTime(getFrameTime(sequence));
    }
    
    public void setTime(int val) {
        // Clamped to the last tick: with length 100, a value of 150 becomes 99. finished is
        // cleared, so a restart counts as running.
        time = Math.min(length - 1, val);
        finished = false;
        refresh();
    }
    
    public int getTime() {
        return time;
    }
    
    public void setVisible(boolean value) {
        if(visible != value) {
            visible = value;
            // A refresh happens only when visibility actually changes.
            refresh();
        }
    }
    
    public boolean advance(int delta) {
        finished = false;
        int start = time;
        time += delta;
        int end = time;
        
        // A queued sequence takes over once the time reaches that sequence's end.
        if (nextSequence >= 0 && time >= getDuration(nextSequence)) {
            sequence = nextSequence;
            nextSequence = -1;
        }
        int offset = getFrameTime(sequence);
        int duration = getDuration(sequence);
        // Normal case, the sequence has a positive span. With wrap, the span is subtracted until
        // the time fits: offset 20, duration 50, time 75 becomes 45. Without wrap, the time holds
        // at 49.
        if(offset < duration) {
            if(time >= duration) {
                if (wrap) {
                    while (time >= duration) {
                        time -= (duration - offset);
                    }
                } else {
                    time = duration - 1;
                }
                finished = true;
            }
        } else {
            // An empty or inverted span pins the time at its start and reports finished on every
            // call.
            time = offset;
            finished = true;
        }
        onAdvance(start, end);
        refresh();
        return finished;
    }

    public void render() {
        for (int f = 0; f < frames.length; f++) {
            // Bit f hides frame f. Java masks the int shift distance, so frame 32 and later test
            // bit f mod 32.
            if ((flags & (1 << f)) == 0) {
                frames[f].draw();
            }
        }
    }
    
    /**
     * Shifts the origin by the given offset, renders, then undoes the shift, so x and y are
     * unchanged afterwards.
     */
    public void renderAt(int x, int y) {
        this.x += x;
        this.y += y;
        render();
        this.x -= x;
        this.y -= y;
    }
}
