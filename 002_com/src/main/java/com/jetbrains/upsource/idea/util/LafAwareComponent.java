package com.jetbrains.upsource.idea.util;

/**
 * NB: implementations should be failsafe
 *
 * @see LafSafeComponentsHelper#registerComponent
 */
public interface LafAwareComponent {
    /**
     * Called on every theme change. An exception here stops the components after this one from
     * being notified.
     */
    void onLafChanged();
}
