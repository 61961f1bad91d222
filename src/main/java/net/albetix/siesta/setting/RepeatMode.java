/*
 * Lists the repeat settings, each with the string resource shown as its label. The static
 * Companion field exposes an object whose getDefault returns REPEAT_OFF.
 */
package net.albetix.siesta.setting;

import net.albetix.siesta.R;

public enum RepeatMode {
    REPEAT_OFF(R.string.label_repeat_mode_off),
    REPEAT_SINGLE(R.string.label_repeat_mode_single),
    REPEAT_LIST(R.string.label_repeat_mode_list);

    private final int labelResId;

    RepeatMode(int labelResId) {
        this.labelResId = labelResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * A single shared instance is reached through the static field below, and the private
     * constructor keeps it the only one.
     */
    public static final class Companion {

        public RepeatMode getDefault() {
            return REPEAT_OFF;
        }

        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
