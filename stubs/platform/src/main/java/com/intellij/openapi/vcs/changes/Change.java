// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Change {
  public enum Type { MODIFICATION, NEW, DELETED, MOVED }

  private final ContentRevision myBeforeRevision;
  private final ContentRevision myAfterRevision;
  private final Map<String, Change> myOtherLayers = new ConcurrentHashMap<>();

  public Change(ContentRevision beforeRevision, ContentRevision afterRevision) {
    myBeforeRevision = beforeRevision;
    myAfterRevision = afterRevision;
  }

  public Type getType() {
    if (myBeforeRevision == null) return Type.NEW;
    if (myAfterRevision == null) return Type.DELETED;
    return myBeforeRevision.getFile().getPath().equals(myAfterRevision.getFile().getPath()) ? Type.MODIFICATION : Type.MOVED;
  }

  public ContentRevision getBeforeRevision() { return myBeforeRevision; }

  public ContentRevision getAfterRevision() { return myAfterRevision; }

  public VirtualFile getVirtualFile() { return myAfterRevision == null ? null : myAfterRevision.getFile().getVirtualFile(); }

  public void addAdditionalLayerElement(String name, Change change) { myOtherLayers.put(name, change); }

  public Map<String, Change> getOtherLayers() { return myOtherLayers; }
}
