// Stand-in client library of the review server: an inspection finding as the server sends it.
package com.jetbrains.upsource.idea.client;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;

public class UpsourceInspectionReportImpl extends UpsourceInspectionReport {
  int start;
  int end;
  String message;
  String attributesKeyName;
  HighlightSeverity severity;

  @Override
  public TextRange getRange() { return new TextRange(start, end); }

  @Override
  public String getMessage() { return message; }

  @Override
  public String getAttributesKeyName() { return attributesKeyName; }

  @Override
  public HighlightSeverity getSeverity() { return severity; }
}
