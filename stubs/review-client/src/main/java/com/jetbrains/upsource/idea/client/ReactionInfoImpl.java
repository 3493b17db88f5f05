// Stand-in client library of the review server: a reaction to a comment and the users who gave it, as the server sends it.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class ReactionInfoImpl extends ReactionInfo {
  String reactionId;
  List<String> usersIds;

  @Override
  public String getReactionId() { return reactionId; }

  @Override
  public List<String> getUsersIds() { return usersIds; }
}
