// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import com.intellij.openapi.actionSystem.DataKey;

public class VcsLogDataKeys {
  public static final DataKey<VcsLog> VCS_LOG = DataKey.create("vcs.log.VCS_LOG");
}
