// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import java.util.Date;
import java.util.Map;

public class LogEntry {
  private final long myRevision;
  private final String myAuthor;
  private final Date myDate;
  private final String myMessage;
  private final Map<String, Character> myChangedPaths;

  public LogEntry(long revision, String author, Date date, String message, Map<String, Character> changedPaths) {
    myRevision = revision;
    myAuthor = author;
    myDate = date;
    myMessage = message;
    myChangedPaths = changedPaths;
  }

  public long getRevision() { return myRevision; }

  public String getAuthor() { return myAuthor; }

  public Date getDate() { return myDate; }

  public String getMessage() { return myMessage; }

  /** Repository paths of the changed files and their action (A, M, D, R). */
  public Map<String, Character> getChangedPaths() { return myChangedPaths; }
}
