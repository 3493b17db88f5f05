// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.provider.commit;

import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

public class HgCheckinEnvironment {
  public interface HgCommitAdditionalComponent extends RefreshableOnComponent {
    boolean isAmend();
  }
}
