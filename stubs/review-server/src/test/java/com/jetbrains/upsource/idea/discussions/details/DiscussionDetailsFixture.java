// Fixture of job 20's test: the discussion popup's content, whose constructor only this package sees.
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.util.UtilKt;

/** A discussion's popup as DiscussionDetailsPopupProvider makes it, not shown (tests run headless); runAfter runs once it is loaded. */
public final class DiscussionDetailsFixture {
  public static JBPopup popup(Project project, Editor editor, TextRange range, Discussion discussion, Runnable runAfter) {
    DiscussionDetailsComponent component = new DiscussionDetailsComponent(project, editor, editor.getDocument().createRangeMarker(range), false) {
      @Override
      protected void onClose() { }
    };
    JBPopup popup = UtilKt.createComponentPopupBuilder(component, component).setProject(project).createPopup();
    component.init(discussion, runAfter);
    return popup;
  }
}
