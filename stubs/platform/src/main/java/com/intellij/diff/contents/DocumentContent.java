// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;

import java.nio.charset.Charset;

public interface DocumentContent extends DiffContent {
  Document getDocument();

  Charset getCharset();
}
