/*
 * A label on a discussion: id, name and style, as public fields with getters.
 */
package com.jetbrains.upsource.idea.client;

public class DiscussionLabel {
  public String id;
  public String name;
  public LabelStyle style;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public LabelStyle getStyle() {
    return style;
  }
}
