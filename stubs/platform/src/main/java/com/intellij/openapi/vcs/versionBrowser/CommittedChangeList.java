// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.versionBrowser;

import com.intellij.openapi.vcs.changes.ChangeList;
import java.util.Date;

/**
 * Declares only a few of the platform interface's methods.
 */
public interface CommittedChangeList extends ChangeList {
  long getNumber();

  Date getCommitDate();

  String getCommitterName();
}
