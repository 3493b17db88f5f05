// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.requests;

import com.intellij.diff.contents.DiffContent;

import java.util.List;

public interface ContentDiffRequest extends DiffRequest {
  List<DiffContent> getContents();
}
