// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.ui;

import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.CommitId;
import com.intellij.vcs.log.VcsFullCommitDetails;
import com.intellij.vcs.log.VcsLog;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.data.VcsLogData;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/** The log's selection: the log tab sets it, the actions read it through getVcsLog(); jumping to a reference selects its commit. */
public class VcsLogUiImpl {
  private final VcsLogData myData;
  private final List<Runnable> mySelectionListeners = new CopyOnWriteArrayList<>();
  private volatile List<VcsFullCommitDetails> mySelection = List.of();
  private final VcsLog myLog = new VcsLog() {
    @Override
    public List<CommitId> getSelectedCommits() { return mySelection.stream().map(c -> new CommitId(c.getId(), c.getRoot())).toList(); }

    @Override
    public List<VcsFullCommitDetails> getSelectedDetails() { return mySelection; }

    @Override
    public Future<Boolean> jumpToReference(String reference) {
      return CompletableFuture.supplyAsync(() -> {
        for (Map.Entry<VirtualFile, VcsLogProvider> entry : myData.getLogProviders().entrySet()) {
          try {
            List<? extends VcsFullCommitDetails> details = entry.getValue().readFullDetails(entry.getKey(), List.of(reference));
            if (!details.isEmpty()) {
              setSelection(List.of(details.get(0)));
              return true;
            }
          }
          catch (VcsException ignored) { // not a reference of this root
          }
        }
        return false;
      });
    }
  };

  /**
   * Takes only the log data, unlike the IDE's VcsLogUiImpl, whose constructor also takes an id, UI
   * properties and more.
   */
  public VcsLogUiImpl(VcsLogData data) { myData = data; }

  public VcsLog getVcsLog() { return myLog; }

  public void setSelection(List<VcsFullCommitDetails> selection) {
    mySelection = List.copyOf(selection);
    mySelectionListeners.forEach(Runnable::run);
  }

  public void addSelectionListener(Runnable listener) { mySelectionListeners.add(listener); }
}
