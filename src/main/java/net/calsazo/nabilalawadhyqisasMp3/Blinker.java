package net.calsazo.nabilalawadhyqisasMp3;

/**
 * A RepeatingTimer that ticks twice a second, for views that blink while playback is paused.
 */
public class Blinker extends RepeatingTimer {
    public Blinker(Runnable toggle) {
        super(toggle, 500L);
    }
}
