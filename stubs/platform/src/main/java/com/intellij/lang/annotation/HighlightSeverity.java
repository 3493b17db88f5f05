// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.lang.annotation;

/**
 * An enum here, while the IDE's is a class.
 */
public enum HighlightSeverity {
  INFORMATION, WEAK_WARNING, WARNING, ERROR
}
