public class ActorClamp {

	// Clamp the actor's speed to the range [-max, max].
	public static final void clamp(int slot, Sprite actor, byte[] code, int offset) {
		int limit = actor.getMaxSpeed();
		int value = actor.getSpeed();
		// With a limit of 4, a speed of 9 becomes 4 and -9 becomes -4.
		if (value < -limit) {
			actor.setSpeed(-limit);
		} else if (value > limit) {
			actor.setSpeed(limit);
		}
	}
	
}
