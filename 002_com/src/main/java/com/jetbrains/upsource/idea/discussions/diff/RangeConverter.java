/*
 * Maps text ranges between a diff viewer's document and one real revision document, in both
 * directions, and exposes that real document; a null result means the range could not be mapped.
 */
package com.jetbrains.upsource.idea.discussions.diff;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RangeConverter {

  @Nullable
  TextRange getRealRange(@NotNull TextRange viewRange, @NotNull Document viewDocument);

  @Nullable
  TextRange getViewRange(@NotNull TextRange realRange, @NotNull Document viewDocument);

  @NotNull
  Document getActualDocument();
}
