// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import java.util.Date;

public class LogEntry {
  private final long myRevision;
  private final String myAuthor;
  private final Date myDate;
  private final String myMessage;

  public LogEntry(long revision, String author, Date date, String message) {
    myRevision = revision;
    myAuthor = author;
    myDate = date;
    myMessage = message;
  }

  public long getRevision() { return myRevision; }

  public String getAuthor() { return myAuthor; }

  public Date getDate() { return myDate; }

  public String getMessage() { return myMessage; }
}
