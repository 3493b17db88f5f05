// Stand-in client library of the review server: the discussion labels client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.intellij.util.Consumer;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class LabelsClientImpl extends LabelsClient {
  static final Map<String, Color> COLORS = new LinkedHashMap<>();
  static {
    Color[] colors = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.GRAY};
    for (int i = 0; i < colors.length; i++) COLORS.put(String.valueOf(i), colors[i]);
  }

  private final Rpc myRpc;

  LabelsClientImpl(UpsourceClientImpl client) { myRpc = client.myRpc; }

  @Override
  public LabelsInfo getLabelsInfo(String projectId, Consumer<Throwable> exceptionConsumer) {
    return myRpc.call("getLabelsInfo", LabelsInfo.class, exceptionConsumer, "projectId", projectId);
  }

  /** Color ids "0" to "7". */
  @Override
  public Map<String, Color> getSupportedLabelColors() { return COLORS; }

  @Override
  public DiscussionLabel createOrEditLabel(String projectId, String id, String name, String color, Consumer<Throwable> exceptionConsumer) {
    return myRpc.call("createOrEditLabel", DiscussionLabel.class, exceptionConsumer, "projectId", projectId, "id", id, "name", name, "color", color);
  }
}
