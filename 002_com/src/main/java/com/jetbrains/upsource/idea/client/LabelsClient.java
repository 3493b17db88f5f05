/*
 * Abstract access to discussion labels. getLabelsInfo loads the labels for a project id, which may
 * be null. createOrEditLabel saves a label by name and color string. Both report failures to the
 * given Consumer and may return null. getSupportedLabelColors maps string keys to AWT colors.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.util.Consumer;

import java.awt.Color;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LabelsClient {
  public abstract @Nullable LabelsInfo getLabelsInfo(@Nullable String projectId, @NotNull Consumer<Throwable> exceptionConsumer);

  public abstract @NotNull Map<String, Color> getSupportedLabelColors();

  public abstract @Nullable DiscussionLabel createOrEditLabel(@NotNull String projectId, @Nullable String id, @NotNull String name,
                                              @NotNull String color, @NotNull Consumer<Throwable> exceptionConsumer);
}
