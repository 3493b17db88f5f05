// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

public interface LogEntryConsumer {
  void consume(LogEntry entry);
}
