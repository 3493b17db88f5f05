// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.diagnostic;

public class IdeaLoggingEvent {
  private final String myMessage;
  private final Throwable myThrowable;

  public IdeaLoggingEvent(String message, Throwable throwable) {
    myMessage = message;
    myThrowable = throwable;
  }

  public String getMessage() { return myMessage; }

  public Throwable getThrowable() { return myThrowable; }
}
