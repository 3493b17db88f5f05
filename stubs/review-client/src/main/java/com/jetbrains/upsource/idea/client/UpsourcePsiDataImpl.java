// Stand-in client library of the review server: the server's code insight for a file at a revision, as it sends it.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class UpsourcePsiDataImpl extends UpsourcePsiData {
  List<UpsourceTextMarkup> markup;
  List<UpsourceInspectionReport> inspections;
  UpsourceCodeReferenceModel references;

  @Override
  public List<UpsourceTextMarkup> getMarkup() { return markup; }

  @Override
  public List<UpsourceInspectionReport> getInspections() { return inspections; }

  @Override
  public UpsourceCodeReferenceModel getReferences() { return references; }
}
