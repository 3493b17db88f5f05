// Stand-in client library of the review server: the discussion labels of a project, as the server sends them.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class LabelsInfoImpl extends LabelsInfo {
  List<DiscussionLabel> predefinedLabels;
  List<DiscussionLabel> customLabels;

  @Override
  public List<DiscussionLabel> getPredefinedLabels() { return predefinedLabels; }

  @Override
  public List<DiscussionLabel> getCustomLabels() { return customLabels; }
}
