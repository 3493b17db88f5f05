// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

public class CheckinHandler {
  /**
   * Lacks the platform's CLOSE_WINDOW result.
   */
  public enum ReturnResult { COMMIT, CANCEL }

  public RefreshableOnComponent getAfterCheckinConfigurationPanel(Disposable parentDisposable) { return null; }

  public ReturnResult beforeCheckin() { return ReturnResult.COMMIT; }

  public void checkinSuccessful() { }
}
