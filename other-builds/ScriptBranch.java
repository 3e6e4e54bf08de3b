/**
 * Reads a signed byte for id; a negative value dequeues id from CollisionSystem, otherwise id is
 * enqueued with that offset.
 */
public class ScriptBranch {
    public static final void execute(int id, Sprite sprite, byte[] param, int pos) {
        int offset = sprite.readByte(param, pos, true);
        if(offset < 0) {
            CollisionSystem.dequeue(id);
        } else {
            CollisionSystem.enqueue(id, offset);
        }
    }
}
