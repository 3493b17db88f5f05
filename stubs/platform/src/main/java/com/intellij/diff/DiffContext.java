// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface DiffContext extends UserDataHolder {
  Project getProject();
}
