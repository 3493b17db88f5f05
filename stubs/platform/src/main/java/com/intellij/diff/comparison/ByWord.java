// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.comparison;

import com.intellij.diff.fragments.DiffFragment;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.List;

public class ByWord {
  public static List<DiffFragment> compare(CharSequence text1, CharSequence text2, ComparisonPolicy policy,
                                           ProgressIndicator indicator) {
    // Policy and indicator are ignored here, while the IDE's ByWord honours the whitespace policy
    // and checks the indicator for cancellation.
    return DiffAlgorithm.byWord(text1, text2);
  }
}
