// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.util.messages.Topic;

public interface DocumentBulkUpdateListener {
  Topic<DocumentBulkUpdateListener> TOPIC = new Topic<>("DocumentBulkUpdateListener", DocumentBulkUpdateListener.class);

  default void updateFinished(Document doc) { }

  class Adapter implements DocumentBulkUpdateListener {
  }
}
