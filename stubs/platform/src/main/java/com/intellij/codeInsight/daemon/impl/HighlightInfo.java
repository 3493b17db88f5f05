// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.Annotation;

public class HighlightInfo {
  final Annotation myAnnotation;

  private HighlightInfo(Annotation annotation) { myAnnotation = annotation; }

  public static HighlightInfo fromAnnotation(Annotation annotation) { return new HighlightInfo(annotation); }
}
