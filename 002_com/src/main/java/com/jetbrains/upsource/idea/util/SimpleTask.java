/*
 * Parameterless task that forwards run(Void) to run().
 */
package com.jetbrains.upsource.idea.util;

public abstract class SimpleTask extends ParametrizedTask<Void> {
  @Override
  public void run(Void aVoid) {
    run();
  }

  public abstract void run();
}
