// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public interface FileTypes {
  FileType PLAIN_TEXT = new FileType() {
    @Override
    public Language getLanguage() { return PlainTextLanguage.INSTANCE; }
  };
}
