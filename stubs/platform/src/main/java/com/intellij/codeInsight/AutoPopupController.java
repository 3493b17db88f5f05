// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight;

import com.intellij.openapi.util.Key;

public class AutoPopupController {
  public static final Key<Boolean> ALWAYS_AUTO_POPUP = Key.create("Always Show Completion Auto-Popup");
}
