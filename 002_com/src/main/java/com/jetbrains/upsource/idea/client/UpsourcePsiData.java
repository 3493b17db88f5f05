/*
 * Groups per-file code data: text markup, inspection reports and a reference model, each of which
 * may be null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class UpsourcePsiData {
  @Nullable
  public abstract List<UpsourceTextMarkup> getMarkup();
  @Nullable
  public abstract List<UpsourceInspectionReport> getInspections();
  @Nullable
  public abstract UpsourceCodeReferenceModel getReferences();
}
