// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) { super(message); }
}
