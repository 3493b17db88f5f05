/*
 * Base for the per-item UI of a notification: it supplies the component to show, and
 * `updateAvatars` is a no-op hook that subclasses may override to take loaded avatar images keyed
 * by URL and size.
 */
package com.jetbrains.upsource.idea.feed.notifications;

import com.intellij.openapi.util.Pair;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class FeedItemNotificationUI {
    @NotNull
    public abstract JComponent getComponent();

    public void updateAvatars(@NotNull Map<Pair<String, Integer>, BufferedImage> urlAndSize2Image) {
    }
}
