// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

import java.awt.Component;

public class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();

  /**
   * Always NON_MODAL here, while the platform reports the modality of any open modal dialog.
   */
  public static ModalityState current() { return NON_MODAL; }

  public static ModalityState defaultModalityState() { return NON_MODAL; }

  public static ModalityState stateForComponent(Component component) { return NON_MODAL; }
}
