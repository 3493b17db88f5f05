// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface SearchableConfigurable {
  String getId();

  String getDisplayName();

  String getHelpTopic();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();

  void disposeUIResources();

  Runnable enableSearch(String option);
}
