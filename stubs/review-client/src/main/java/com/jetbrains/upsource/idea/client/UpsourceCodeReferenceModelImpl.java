// Stand-in client library of the review server: the references of a file at a revision, as the server sends them.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class UpsourceCodeReferenceModelImpl extends UpsourceCodeReferenceModel {
  List<RemotePsiTarget> targets;

  /** The target of the reference whose range holds the offset. */
  @Override
  public RemotePsiTarget resolveRemoteReference(int offset) {
    for (RemotePsiTarget target : targets) {
      if (target.getReferenceStartOffset() <= offset && offset < target.getReferenceEndOffset()) return target;
    }
    return null;
  }
}
