// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.annotate;

import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import java.util.Date;

public interface FileAnnotation {
  VcsRevisionNumber getLineRevisionNumber(int lineNumber);

  Date getLineDate(int lineNumber);
}
