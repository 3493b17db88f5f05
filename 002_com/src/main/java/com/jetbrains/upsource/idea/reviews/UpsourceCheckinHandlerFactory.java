/*
 * Plugs the plugin into the IDE commit flow by producing a checkin handler for each commit dialog.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;

import org.jetbrains.annotations.NotNull;

public class UpsourceCheckinHandlerFactory extends CheckinHandlerFactory {
  @NotNull
  public CheckinHandler createHandler(@NotNull CheckinProjectPanel panel, @NotNull CommitContext commitContext) {
    // Each call builds a fresh handler bound to the given panel.
    return new UpsourceCheckinHandler(panel);
  }
}
