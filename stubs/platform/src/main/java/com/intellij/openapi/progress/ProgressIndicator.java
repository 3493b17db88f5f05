// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  void cancel();

  boolean isCanceled();

  void setText(String text);

  void setFraction(double fraction);

  void setIndeterminate(boolean indeterminate);
}
