// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.annotate;

import com.intellij.openapi.actionSystem.AnAction;

public interface AnnotationGutterActionProvider {
  AnAction createAction(FileAnnotation annotation);
}
