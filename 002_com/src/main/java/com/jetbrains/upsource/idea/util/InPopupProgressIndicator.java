/*
 * Drives a progress icon inside a popup from a progress indicator's lifecycle and cancels the work
 * when the popup closes. start and stop switch the icon's visibility through Util.invokeLater with
 * the stored modality state, and skip the change once the popup is disposed. stop also detaches
 * the close listener, so closing the popup after the work ends no longer cancels anything.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.util.ui.AsyncProcessIcon;

import org.jetbrains.annotations.NotNull;

public class InPopupProgressIndicator extends EmptyProgressIndicator {

  @NotNull private final AsyncProcessIcon myProcessIcon;
  @NotNull private final ModalityState myModalityState;
  @NotNull private final JBPopup myPopup;
  @NotNull private final JBPopupListener myPopupListener;

  public InPopupProgressIndicator(@NotNull JBPopup popup,
                                  @NotNull ProgressCommandButton progressCommandButton,
                                  @NotNull ModalityState modalityState) {
    // The icon is taken from the button; the popup wiring is done by the other constructor.
    this(popup, progressCommandButton.getProcessIcon(), modalityState);
  }

  public InPopupProgressIndicator(@NotNull JBPopup popup,
                                  @NotNull AsyncProcessIcon processIcon,
                                  @NotNull ModalityState modalityState) {
    myModalityState = modalityState;
    myPopupListener = new JBPopupAdapter() {
      @Override
      public void onClosed(LightweightWindowEvent event) {
        // Closing the popup cancels this indicator, so work that checks cancellation can stop.
        cancel();
      }
    };
    popup.addListener(myPopupListener);
    myProcessIcon = processIcon;
    myPopup = popup;
  }

  @Override
  public void start() {
    super.start();
    Util.invokeLater(() -> {
      if (!myPopup.isDisposed()) {
        myProcessIcon.setVisible(true);
      }
    }, myModalityState);
  }

  @Override
  public void stop() {
    super.stop();
    Util.invokeLater(() -> {
      if (!myPopup.isDisposed()) {
        myProcessIcon.setVisible(false);
        // Removed only while the popup still exists; after disposal the listener is left in place.
        myPopup.removeListener(myPopupListener);
      }
    }, myModalityState);
  }
}
