// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final InputEvent myInputEvent;
  private final DataContext myDataContext;
  private final String myPlace;
  private final Presentation myPresentation;

  /**
   * The action manager and modifiers are dropped, while the IDE's event keeps and returns them.
   */
  public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
                       ActionManager actionManager, int modifiers) {
    myInputEvent = inputEvent;
    myDataContext = dataContext;
    myPlace = place;
    myPresentation = presentation;
  }

  public InputEvent getInputEvent() { return myInputEvent; }

  public DataContext getDataContext() { return myDataContext; }

  public <T> T getData(DataKey<T> key) { return key.getData(myDataContext); }

  public Project getProject() { return getData(CommonDataKeys.PROJECT); }

  public String getPlace() { return myPlace; }

  public Presentation getPresentation() { return myPresentation; }
}
