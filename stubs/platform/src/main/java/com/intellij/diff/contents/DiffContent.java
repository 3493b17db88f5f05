// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.contents;

import com.intellij.openapi.util.UserDataHolder;

public interface DiffContent extends UserDataHolder {
}
