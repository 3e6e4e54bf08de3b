import java.io.DataInputStream;
import java.io.IOException;

/**
 * Owns the elements read from one resource and drives them all from one shared time, plus optional
 * segment bounds.
 */
public class Animation {

  public int offsetX = 0, offsetY = 0;
  public boolean loop = true;
  public int width, height;

  private PositionedEntity[] frames;
  private FrameIndexList loopController;
  private int skipMask = 0;

  int length, frame = 0;
  private int currentSegment = -1, queuedSegment = -1;

  boolean enabled = true;
  boolean finished = false;

  public Animation(int aniRes) {
    loopController = null;

    DataInputStream dis = Display2.openResourceStream(aniRes);
    try {
      this.width = dis.readShort();
      this.height = dis.readShort();
      this.length = dis.readInt();
      frames = new PositionedEntity[dis.readShort()];
      for (int i = 0; i < frames.length; i++) {
        switch (dis.readByte()) {
          case 0: // SEQUENCE
            frames[i] = new MotionTrack(this, dis);
            break;
          case 1: // TRANSFORM
            frames[i] = new ColorTrack(this, dis);
            break;
          case 2: // TRANSLATE
            frames[i] = new EventTrack(this, dis);
            break;
          case 5: // CONTROL
            // Segment bounds come from the last CONTROL element read. Without one, getStart and
            // getEnd cover the whole animation.
            frames[i] = loopController = new FrameIndexList(this, dis);
            break;
          case 6: // COLOR
            frames[i] = new Interpolator(this, dis);
            break;
          case 7: // COLOR TRANSACTION
            frames[i] = new InterpolatedMotion(this, dis);
            break;
        }
      }
    } catch (IOException e) {
    } finally {
      Display2.closeStream(dis);
    }
    // Brings every element to time 0 as soon as loading ends.
    refresh();
  }

  /**
   * Returns end of the given segment
   *
   * @param segment segment's id
   */
  public int getEnd(int segment) {
    if (loopController != null)
      return loopController.getFrame(segment);
    else
      return length;
  }

  /**
   * Returns start of the given segment
   *
   * @param segment segment's id
   */
  public int getStart(int segment) {
    if (loopController != null)
      return loopController.getSegmentStart(segment);
    else
      return 0;
  }

  /**
   * Returns length of animation (read from data)
   */
  public int getLength() {
    return length;
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Returns the color element with the given index among the color elements,
   * or null if there is none
   *
   * @param i Index of color element to return
   */
  public Interpolator getImageTrack(int i) {
    for (int idx = 0; idx < frames.length; idx++) {
      if (frames[idx] instanceof Interpolator) {
        // Only color elements count, so i counts down among them. For example, i = 2 returns the
        // third ColorElement in file order.
        if (i == 0)
          return (Interpolator) frames[idx];
        else
          i--;
      }
    }
    return null;
  }

  public PositionedEntity getFrame(int i) {
    return frames[i];
  }

  public boolean isVisible() {
    return enabled;
  }

  /**
   * Reset and re-calculate all frame states
   */
  public void refresh() {
    // All flags are cleared in a separate pass before any update runs.
    for (int i = 0; i < frames.length; i++)
      frames[i].updated = false;
    for (int i = 0; i < frames.length; i++)
      frames[i].update(frame);
  }

  /**
   * Called after the time has advanced, before frames are refreshed
   */
  private void onAdvance(int oldTime, int newTime) {
  }

  /**
   * Plays a given segment of animation
   *
   * @param segment   segment to play
   * @param immediate true to play the whole animation instead of a segment
   */
  public void playSegment(int segment, boolean immediate) {
    if (immediate) {
      currentSegment = -1;
    } else {
      currentSegment = segment;
    }
    // Segment -1 is used when immediate is set, so play starts from getStart(-1).
    setPosition(getStart(currentSegment));
  }

  /**
   * Plays a given segment of animation (written from the A callers, which pass one argument: the
   * one-argument form of playSegment with immediate false)
   *
   * @param segment segment to play
   */
  public void setSegment(int segment) {
    playSegment(segment, false);
  }

  /**
   * Sets the time to play animation
   *
   * @param value time to set
   * @see #getTime()
   */
  public void setPosition(int value) {
    // Clamped above only, so length 100 and value 250 give 99. Negative values pass through.
    frame = Math.min(length - 1, value);
    finished = false;
    refresh();
  }

  /**
   * Returns current playing time of animation
   *
   * @see #setPosition(int)
   */
  public int getTime() {
    return frame;
  }

  /**
   * Sets animation visibility and refreshes the frame states
   */
  public void setEnabled(boolean value) {
    if (enabled != value) {
      enabled = value;
      refresh();
    }
  }

  /**
   * Advances animation by the specified time
   *
   * @param delta time to advance
   * @return true if animation cycled
   */
  public boolean advance(int delta) {
    finished = false;
    int oldTime = frame, newTime;

    frame += delta;
    newTime = frame;
    // A queued segment takes over only once time reaches that segment's end.
    if (queuedSegment >= 0 && frame >= getEnd(queuedSegment)) {
      currentSegment = queuedSegment;
      queuedSegment = -1;
    }

    final int start = getStart(currentSegment);
    final int end = getEnd(currentSegment);

    if (start < end) {
      if (frame >= end) {
        if (loop) {
          // Wraps by the segment length. For example, start 10, end 30 and time 55 give 35, then
          // 15.
          while (frame >= end) {
            frame -= (end - start);
          }
        } else {
          // A non-looping segment holds its last frame, end - 1.
          frame = end - 1;
        }
        finished = true;
      }
    } else {
      // empty segment, stay at its start
      frame = start;
      finished = true;
    }

    // newTime is the raw sum before any wrap or clamp.
    onAdvance(oldTime, newTime);

    refresh();
    return finished;
  }

  /**
   * Draws animation state to screen, at default location
   */
  public void draw() {
    for (int i = 0; i < frames.length; i++) {
      // Bit i of skipMask hides element i. Java uses the shift count modulo 32, so element 32
      // shares bit 0.
      if ((skipMask & 1 << i) == 0)
        frames[i].draw();
    }
  }

  /**
   * Draws animation state to screen, moved by the specified offset
   */
  public void draw(int ax, int ay) {
    // The origin is shifted only for this draw and then restored.
    offsetX += ax;
    offsetY += ay;
    draw();
    offsetX -= ax;
    offsetY -= ay;
  }

}
