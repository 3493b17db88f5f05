// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.components;

public interface ApplicationComponent {
  void initComponent();

  void disposeComponent();

  String getComponentName();
}
