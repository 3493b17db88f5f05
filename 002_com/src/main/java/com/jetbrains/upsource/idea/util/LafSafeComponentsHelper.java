/*
 * Keeps one weakly referenced, process-wide list of components and calls onLafChanged on each one
 * still alive whenever the IDE look and feel changes; the single listener is registered when the
 * static instance is built.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.ide.ui.LafManager;
import com.intellij.util.containers.WeakList;

import org.jetbrains.annotations.NotNull;

public class LafSafeComponentsHelper {
    private final static LafSafeComponentsHelper INSTANCE = new LafSafeComponentsHelper();

    private final WeakList<LafAwareComponent> myList = new WeakList<>();

    @NotNull
    public static LafSafeComponentsHelper getInstance() {
        return INSTANCE;
    }

    private LafSafeComponentsHelper() {
        LafManager.getInstance().addLafManagerListener(source -> {
            for (LafAwareComponent component : myList.toStrongList()) {
                component.onLafChanged();
            }
        });

    }

    public void registerComponent(@NotNull LafAwareComponent component) {
        myList.add(component);
    }
}
