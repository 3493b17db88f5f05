// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.provider;

import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vcs.versionBrowser.VcsRevisionNumberAware;

public abstract class HgCommittedChangeList implements CommittedChangeList, VcsRevisionNumberAware {
}
