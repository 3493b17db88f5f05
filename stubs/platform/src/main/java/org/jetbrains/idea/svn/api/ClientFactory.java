// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.api;

import org.jetbrains.idea.svn.history.HistoryClient;

public class ClientFactory {
  public HistoryClient createHistoryClient() { return new HistoryClient(); }
}
