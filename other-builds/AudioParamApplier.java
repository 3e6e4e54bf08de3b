/**
 * Applies two byte parameters from sprite data, each only when positive: a rotate speed for
 * ActorLayerManager and a camera follow rate.
 */
public class AudioParamApplier {
    public static final void applyAudio(int op, Sprite sprite, byte[] data, int pos) {
        int rotateSpeed = sprite.readByte(data, pos, false);
        int followRate = sprite.readByte(data, -1, false);
        if (rotateSpeed > 0) {
            // The byte scales half the screen width in 1/128 steps: width 240 and byte 64 give
            // (120*64)>>7 = 60.
            ActorLayerManager.setRotateSpeed((Screen.screenWidth >> 1) * rotateSpeed >> 7);
        }
        if (followRate > 0) {
            Camera.setFollowRate(followRate);
        }
    }
}
