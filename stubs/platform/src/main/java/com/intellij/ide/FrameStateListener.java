// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide;

import com.intellij.util.messages.Topic;

public interface FrameStateListener {
  Topic<FrameStateListener> TOPIC = new Topic<>("FrameStateListener", FrameStateListener.class);

  void onFrameActivated();
}
