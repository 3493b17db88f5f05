/*
 * Supplies the resubscribe-on-trigger flag for descriptors and leaves subscribe to subclasses; the
 * no-argument constructor sets the flag to false.
 */
package com.jetbrains.upsource.idea.events;

public abstract class UpsourceEventDescriptorBase<T> implements UpsourceEventDescriptor<T> {
  private final boolean myResubscribeIfTriggered;

  public UpsourceEventDescriptorBase() {
    this(false);
  }

  public UpsourceEventDescriptorBase(boolean resubscribeIfTriggered) {
    myResubscribeIfTriggered = resubscribeIfTriggered;
  }

  @Override
  public boolean isResubscribeIfTriggered() {
    return myResubscribeIfTriggered;
  }
}
