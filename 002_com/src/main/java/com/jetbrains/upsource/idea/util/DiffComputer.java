/*
 * Contract for computing the line fragments that differ between two texts under a comparison
 * policy, optionally with inner fragments, reporting progress through the given indicator.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DiffComputer {
  @NotNull
  List<LineFragment> compute(@NotNull CharSequence seq1, @NotNull CharSequence seq2,
                             @NotNull ComparisonPolicy policy,
                             boolean innerFragments,
                             @NotNull ProgressIndicator indicator);
}
