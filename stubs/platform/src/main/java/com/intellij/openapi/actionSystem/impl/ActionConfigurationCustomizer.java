// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionManager;

public interface ActionConfigurationCustomizer {
  void customize(ActionManager actionManager);
}
