// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff;

/**
 * Only FRAME and MODAL exist here, while the IDE also offers DEFAULT and NON_MODAL.
 */
public class DiffDialogHints {
  public static final DiffDialogHints FRAME = new DiffDialogHints();
  public static final DiffDialogHints MODAL = new DiffDialogHints();

  private DiffDialogHints() { }
}
