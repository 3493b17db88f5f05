// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean myCanceled;

  @Override
  public void start() { myCanceled = false; }

  @Override
  public void stop() { }

  @Override
  public void cancel() { myCanceled = true; }

  @Override
  public boolean isCanceled() { return myCanceled; }

  @Override
  public void setText(String text) { }

  @Override
  public void setFraction(double fraction) { }

  @Override
  public void setIndeterminate(boolean indeterminate) { }
}
