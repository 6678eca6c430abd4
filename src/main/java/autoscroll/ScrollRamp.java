package autoscroll;

/**
 * The speed curve of an auto-scroll as a value from 0 to 1: it rises from 0 at startTime to 0.5
 * (full speed) over the ramp-up time, and once a stop is requested (stopTime > 0) it goes from
 * stopValue to 1 (stopped) over rampDownDuration. Times are animation times in milliseconds.
 */
public final class ScrollRamp {
    public long startTime;
    // The time of the previous frame; 0 until the ramp is started.
    public long deltaTime;
    // -1 while no stop has been requested.
    public long stopTime = -1L;
    // The value at stopTime, where the ramp-down starts.
    public float stopValue = 0.5F;
    public final int rampDownDuration;
    // Pixels per millisecond at full speed; positive scrolls down, negative up.
    public float targetVelocityY;
    private final int rampUpDuration;

    public ScrollRamp(int rampUpDuration, int rampDownDuration) {
        this.rampUpDuration = rampUpDuration;
        this.rampDownDuration = rampDownDuration;
    }

    public float valueAt(long time) {
        if (stopTime > 0L && time >= stopTime) {
            return stopValue + (1.0F - stopValue) * fraction(time - stopTime, rampDownDuration);
        }
        return 0.5F * fraction(time - startTime, rampUpDuration);
    }

    // The share of duration that elapsed covers, kept between 0 and 1.
    private static float fraction(long elapsed, int duration) {
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }
}
