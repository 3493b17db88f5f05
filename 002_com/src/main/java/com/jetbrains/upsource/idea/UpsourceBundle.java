/*
 * Loads localized plugin messages from one resource bundle and formats them with parameters. The
 * bundle is held through a soft reference, so it can be reclaimed under memory pressure and is
 * reloaded on the next lookup.
 */
package com.jetbrains.upsource.idea;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class UpsourceBundle {
    @NonNls private static final String BUNDLE = "com.jetbrains.upsource.idea.UpsourceBundle";
    private static Reference<ResourceBundle> ourBundle;

    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private UpsourceBundle() {}

    private static ResourceBundle getBundle() {
        // A null result means the bundle was never loaded or was collected, and either case
        // triggers a fresh load.
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE);
            ourBundle = new SoftReference<>(bundle);
        }
        return bundle;
    }
}
