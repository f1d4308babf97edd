package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Resource arrays that the views read under their own names.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleable {
        /** Index 0 is the insetForeground attribute. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
