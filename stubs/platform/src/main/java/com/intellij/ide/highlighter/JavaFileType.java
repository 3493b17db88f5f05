// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;

/** Java sources are shown as plain text. */
public class JavaFileType {
  public static final FileType INSTANCE = FileTypes.PLAIN_TEXT;
}
