/*
 * Mutable place of a discussion: revision, inline revision, file, text range and a resolved flag.
 * DiscussionInFile.copyAnchor fills all five fields from a discussion, and the setters change
 * single fields afterwards.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.TextRange;

public class DiscussionAnchor {
  public boolean resolved;
  public String revisionId;
  public String inlineRevisionId;
  public String fileId;
  public TextRange textRange;

  public void setResolved(boolean resolved) {
    this.resolved = resolved;
  }

  public String getRevisionId() {
    return revisionId;
  }

  public void setRevisionId(String revisionId) {
    this.revisionId = revisionId;
  }

  public String getFileId() {
    return fileId;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  public TextRange getTextRange() {
    return textRange;
  }

  public void setTextRange(TextRange textRange) {
    this.textRange = textRange;
  }
}
