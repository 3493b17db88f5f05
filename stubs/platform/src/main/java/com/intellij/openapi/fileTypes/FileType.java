// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public interface FileType {
  default Language getLanguage() { return null; }

  default boolean isBinary() { return false; }
}
