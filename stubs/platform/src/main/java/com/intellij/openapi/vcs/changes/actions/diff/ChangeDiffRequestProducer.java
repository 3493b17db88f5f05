// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions.diff;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vcs.changes.Change;

public class ChangeDiffRequestProducer {
  public static final Key<Change> CHANGE_KEY = Key.create("ChangeDiffRequestProducer.CHANGE_KEY");
}
