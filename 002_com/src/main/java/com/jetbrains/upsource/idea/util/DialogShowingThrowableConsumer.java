/*
 * Handles errors by logging them at debug level and showing an error dialog with a fixed title,
 * parented to a component or a project. In immediate mode each throwable schedules its own dialog
 * through Util.invokeLaterIfNeeded. In delayed mode only the first throwable is kept, and nothing
 * is shown until showDialog is called.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.Consumer;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogShowingThrowableConsumer implements Consumer<Throwable> {

  @Nullable private final Component myComponent;
  @Nullable private final Project myProject;
  @NotNull private final String myTitle;
  @NotNull private final Logger myLogger;
  /**
   * First throwable seen in delayed mode; later ones are only logged.
   */
  private Throwable myFirstThrowable;
  
  private boolean myDelayed;

  public DialogShowingThrowableConsumer(@NotNull Component component, @NotNull String title, @NotNull Logger logger) {
    this(component, title, logger, false);
  }

  public DialogShowingThrowableConsumer(@NotNull Component component, @NotNull String title, @NotNull Logger logger, boolean delayed) {
    myProject = null;
    myComponent = component;
    myTitle = title;
    myLogger = logger;
    myDelayed = delayed;
  }

  public DialogShowingThrowableConsumer(@NotNull Project project, @NotNull String title, @NotNull Logger logger) {
    myProject = project;
    myComponent = null;
    myTitle = title;
    myLogger = logger;
    myDelayed = false;
  }

  @Override
  public void consume(final Throwable t) {
    myLogger.debug(t);
    if (myDelayed) {
      if (myFirstThrowable == null) {
        myFirstThrowable = t;
      }
      return;
    }
    
    Runnable r = () -> handleThrowable(t);
    if (myComponent != null) {
      // The component's modality state lets the runnable run while a modal dialog holding that
      // component is open.
      Util.invokeLaterIfNeeded(r, ModalityState.stateForComponent(myComponent));
    }
    else {
      Util.invokeLaterIfNeeded(r);
    }
  }

  protected void handleThrowable(@NotNull Throwable t) {
    if (myComponent != null) {
      Messages.showErrorDialog(myComponent, Util.getErrorMessageForThrowable(t), myTitle);
    }
    else if (myProject != null) {
      Messages.showErrorDialog(myProject, Util.getErrorMessageForThrowable(t), myTitle);
    }
    else {
      myLogger.error("Invalid DialogShowingThrowableConsumer");
    }
  }

  /**
   * Shows the stored first throwable, if any, on the caller's thread; it is not cleared, so each
   * call shows it again.
   */
  public void showDialog() {
    if (myFirstThrowable != null) {
      handleThrowable(myFirstThrowable);
    }
  }
}
