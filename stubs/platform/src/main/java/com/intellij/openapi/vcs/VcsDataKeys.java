// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;

public class VcsDataKeys {
  public static final DataKey<ChangeList[]> CHANGE_LISTS = DataKey.create("vcs.CHANGE_LISTS");
  public static final DataKey<Change> CURRENT_CHANGE = DataKey.create("vcs.CURRENT_CHANGE");
  public static final DataKey<FilePath> FILE_PATH = DataKey.create("vcs.FILE_PATH");
  public static final DataKey<Change[]> SELECTED_CHANGES = DataKey.create("vcs.SELECTED_CHANGES");
}
