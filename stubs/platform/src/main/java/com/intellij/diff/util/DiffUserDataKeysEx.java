// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.util;

import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;

import java.util.List;

public interface DiffUserDataKeysEx extends DiffUserDataKeys {
  Key<DiffComputer> CUSTOM_DIFF_COMPUTER = Key.create("Diff.CustomDiffComputer");

  interface DiffComputer {
    List<LineFragment> compute(CharSequence text1, CharSequence text2, ComparisonPolicy policy, boolean innerChanges,
                               ProgressIndicator indicator);
  }
}
