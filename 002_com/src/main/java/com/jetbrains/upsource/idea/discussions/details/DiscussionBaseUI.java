/*
 * Manages one discussion's thread UI as an ordered list of selectable child panels: one per
 * comment, plus optional "view more replies" link panels. Over that list it handles selection,
 * inline edit and reply editors, drafts, reactions, avatars and opening a comment in the browser.
 * Subclasses supply the discussion, the colours, the root component and what expanding does.
 * Callers add children through addCommentComponent and addExpandHyperlinkComponent, place the
 * returned panels themselves, and get the old panels back from clear(). Opening an editor through
 * showEditor first closes any other open editor. When an edit or reply is confirmed, the editor
 * stays open until the asynchronous perform call reports back, and listeners are notified only
 * then.
 */
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.ide.DataManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.discussions.draft.DraftCommentData;
import com.jetbrains.upsource.idea.discussions.draft.DraftCommentsManager;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;
import com.jetbrains.upsource.idea.util.DisposableUtilities;
import com.jetbrains.upsource.idea.util.HtmlTextPane;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilKt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DiscussionBaseUI implements Disposable {
  /**
   * Children in insertion order; positions in this list are the indices used by setSelectedIndex
   * and getSelectionIndex. Selection is kept as a flag on each child, not here.
   */
  private final List<MySelectableComponent> myChildComponents = new ArrayList<>();
  private final @NotNull Project myProject;
  /**
   * Notified when an editor is shown (deferred) and when an edit or reply has been applied
   * (immediately).
   */
  private final List<MyListener> myListeners = new ArrayList<>();

  public DiscussionBaseUI(@NotNull Project project) {
    myProject = project;
  }

  public void addListener(@NotNull MyListener listener) {
    myListeners.add(listener);
  }

  /**
   * Selects every comment child whose id equals commentId and deselects the rest. If nothing
   * matches, the first child is selected as a fallback but false is still returned. For example, a
   * null id matches no comment, so the first child ends up selected and the result is false.
   */
  public boolean setSelectedComment(@Nullable Object commentId) {
    boolean result = false;
    for (final MySelectableComponent component : myChildComponents) {
      boolean selected = component instanceof MyCommentComponent && ((MyCommentComponent)component).getComment().getCommentId().equals(commentId);
      result = result || selected;
      component.setSelected(selected);
    }
    if (!result && !myChildComponents.isEmpty()) {
      myChildComponents.get(0).setSelected(true);
    }
    return result;
  }

  public void clearSelection() {
    for (MySelectableComponent c : myChildComponents) {
      c.setSelected(false);
    }
  }

  /**
   * An empty map skips the loop; only comment panels carry avatars, so link panels are passed
   * over.
   */
  public void updateAvatars(@NotNull Map<Pair<String, Integer>, BufferedImage> urlAndSize2Image) {
    if (!urlAndSize2Image.isEmpty()) {
      for (MySelectableComponent c : myChildComponents) {
        if (c instanceof MyCommentComponent) {
          ((MyCommentComponent)c).myBasicComponent.updateAvatar(urlAndSize2Image);
        }
      }
    }
  }

  /**
   * Clamps out-of-range indices rather than rejecting them. With 3 children, -1 selects index 0
   * and 5 selects index 2. Everything is deselected first, so exactly one child ends selected.
   */
  public void setSelectedIndex(int index) {
    if (myChildComponents.isEmpty()) return;
    MySelectableComponent component;
    if (index < 0) {
      component = myChildComponents.get(0);
    }
    else if (index >= myChildComponents.size()) {
      component = myChildComponents.get(myChildComponents.size() - 1);
    }
    else {
      component = myChildComponents.get(index);
    }
    for (MySelectableComponent c : myChildComponents) {
      c.setSelected(false);
    }
    component.setSelected(true);
  }

  /**
   * Wraps around. With 3 children and index 2 selected, the next index is 0; with nothing selected
   * (-1), it is also 0.
   */
  void selectNextComment() {
    int index = getSelectionIndex();
    setSelectedIndex(index < myChildComponents.size() - 1 ? index + 1 : 0);
  }

  /**
   * With index 0 selected, or nothing selected (-1), this moves to the last child. On an empty
   * list size-1 is -1, and setSelectedIndex returns early.
   */
  void selectPrevComment() {
    int index = getSelectionIndex();
    setSelectedIndex(index > 0 ? index - 1 : myChildComponents.size() - 1);
  }

  void selectLastComment() {
    setSelectedIndex(myChildComponents.size() - 1);
  }

  /**
   * Returns the first selected child in list order, or null when none is selected.
   */
  @Nullable
  public JComponent getSelectedComponent() {
    for (MySelectableComponent component : myChildComponents) {
      if (component.isSelected()) {
        return component;
      }
    }
    return null;
  }

  public boolean isExpandHyperlinkComponentSelected() {
    return getSelectedComponent() instanceof MyExpandHyperlinkComponent;
  }

  /**
   * Closes only the first comment found in editing and restores the selection saved when that
   * editor opened. Returns whether an editor was closed.
   */
  boolean hideEditor() {
    for (MySelectableComponent component : myChildComponents) {
      if (component instanceof MyCommentComponent) {
        MyCommentComponent commentComponent = (MyCommentComponent)component;
        if (commentComponent.isInEditing()) {
          commentComponent.hideEditor(true);
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  Comment getSelectedComment() {
    JComponent component = getSelectedComponent();
    return component instanceof MyCommentComponent ? ((MyCommentComponent)component).getComment() : null;
  }

  @Nullable
  public CommentComponent getSelectedCommentComponent() {
    JComponent component = getSelectedComponent();
    return component instanceof MyCommentComponent ? ((MyCommentComponent)component).myBasicComponent : null;
  }

  /**
   * Position of the first selected child, or -1 when nothing is selected; the next and previous
   * moves rely on that -1.
   */
  public int getSelectionIndex() {
    int i = 0;
    for (MySelectableComponent component : myChildComponents) {
      if (component.isSelected()) {
        return i;
      }
      i++;
    }
    return -1;
  }

  public int getComponentsCount() {
    return myChildComponents.size();
  }

  /**
   * Replies always target the last child, whatever is selected. If that child is an expand link,
   * nothing happens. The list must not be empty here; isReplyEnabled checks this.
   */
  public void reply(@Nullable String content, int caretPosition) {
    MySelectableComponent c = myChildComponents.get(myChildComponents.size() - 1);
    if (c instanceof MyCommentComponent) {
      MyCommentComponent commentComponent = (MyCommentComponent)c;
      showEditor(commentComponent, true, content, caretPosition);
    }
  }

  private void showEditor(@NotNull MyCommentComponent commentComponent, boolean value, @Nullable String content, int caretPosition) {
    // Closing any open editor first keeps at most one editor visible across the thread.
    hideEditor();
    commentComponent.showEditor(value, content, caretPosition);
    fireEditorShown(commentComponent.myEditingComponent);
  }

  private void fireEditorShown(@NotNull JComponent editorComponent) {
    // Listeners are run later through Util.invokeLater rather than inline, after the editor has
    // been made visible.
    Util.invokeLater(() -> {
      for (MyListener listener : myListeners) {
        listener.editorShown(editorComponent);
      }
    });
  }

  private void fireEditorApplied(boolean reply) {
    for (MyListener listener : myListeners) {
      listener.editorApplied(reply);
    }
  }

  boolean isReplyEnabled() {
    return !isBusy() && !myChildComponents.isEmpty();
  }

  /**
   * Only opens an editor for a selected, editable comment that is not already being edited. A null
   * content makes the editor load the comment's current text.
   */
  void edit(@Nullable String content, int caretPosition) {
    JComponent c = getSelectedComponent();
    if (!(c instanceof MyCommentComponent)) return;
    MyCommentComponent commentComponent = (MyCommentComponent)c;
    if (commentComponent.isInEditing()) return;
    Comment comment = commentComponent.getComment();
    if (!comment.isEditable()) return;
    showEditor(commentComponent, false, content, caretPosition);
  }

  boolean isRemoveEnabled() {
    return isEditEnabled();
  }

  boolean isEditEnabled() {
    if (isBusy()) return false;
    JComponent c = getSelectedComponent();
    if (!(c instanceof MyCommentComponent)) return false;
    MyCommentComponent commentComponent = (MyCommentComponent)c;
    return !commentComponent.isInEditing() && commentComponent.getComment().isEditable();
  }

  /**
   * The busy state only matters for loaded discussions; for any other discussion type this is
   * always false.
   */
  private boolean isBusy() {
    return getDiscussion() instanceof LoadedDiscussion && Util.isUpsourceIntegrationBusy(myProject);
  }

  public void remove() {
    Comment comment = getSelectedComment();
    if (comment == null) return;
    if (!comment.isEditable()) return;

    // The child list is not changed here; the removal itself is left to Comment.performRemove.
    comment.performRemove(myProject);
  }

  /**
   * Hands back a snapshot of the removed panels so the caller can detach them. They are not
   * disposed here; comment panels stay registered under this object.
   */
  public Collection<JComponent> clear() {
    Collection<JComponent> oldChildComponents = new ArrayList<>(myChildComponents);
    myChildComponents.clear();
    return oldChildComponents;
  }

  public @NotNull JComponent addCommentComponent(@NotNull Comment comment, boolean resolved, boolean first) {
    MyCommentComponent commentComponent = new MyCommentComponent(this, comment, resolved, first);
    myChildComponents.add(commentComponent);
    return commentComponent;
  }

  public @NotNull JComponent addExpandHyperlinkComponent(int hiddenCommentsCount) {
    MyExpandHyperlinkComponent component = new MyExpandHyperlinkComponent(hiddenCommentsCount);
    myChildComponents.add(component);
    return component;
  }

  @Nullable
  public abstract Discussion getDiscussion();

  /**
   * No-op by default; called when an expand link is activated.
   */
  protected void expand() {
  }

  @NotNull
  protected abstract Color getChildComponentBackground(boolean selected);

  @NotNull
  public abstract JComponent getComponent();

  public void restoreDraftData(@NotNull Discussion discussion, int caretPosition) {
    // The draft is taken out of the manager whether or not it can be restored. An empty draft, or
    // one whose comment id no longer matches (setSelectedComment returns false), is simply
    // dropped.
    DraftCommentData draftCommentData = DraftCommentsManager.getInstance(myProject).removeDraftCommentData(discussion.getDiscussionId());
    if (draftCommentData == null) {
      return;
    }
    Object commentId = draftCommentData.getCommentId();
    String content = draftCommentData.getContent();
    if (content.isEmpty()) {
      return;
    }
    // A matched reply draft reopens on the last comment via reply(); an edit draft reopens on the
    // comment just selected. A caret of -1 reopens the editor without focusing it.
    if (setSelectedComment(commentId)) {
      if (draftCommentData.isReply()) {
        reply(content, caretPosition);
      }
      else {
        edit(content, caretPosition);
      }
    }
  }

  /**
   * Stores the text of only the first editing comment, keyed by discussion id. It returns the
   * caret position when the text area has focus, otherwise -1. That value is meant to be passed
   * back to restoreDraftData.
   */
  public int saveDraftData(@NotNull Discussion discussion) {
    for (MySelectableComponent component : myChildComponents) {
      if (component instanceof MyCommentComponent) {
        MyCommentComponent commentComponent = (MyCommentComponent)component;
        if (commentComponent.isInEditing()) {
          EditCommentPanel editingComponent = commentComponent.myEditingComponent;
          String content = editingComponent.getText();
          Object commentId = commentComponent.getComment().getCommentId();
          DraftCommentsManager.getInstance(myProject)
              .setDraftCommentData(discussion.getDiscussionId(), new DraftCommentData(commentId, commentComponent.myReply, content));
          return editingComponent.isTextAreaFocused() ? editingComponent.getCaretPosition() : -1;
        }
      }
    }
    return -1;
  }

  @Override
  public void dispose() {
  }

  /**
   * Every comment whose id equals commentId is updated; link panels are skipped.
   */
  public void updateReactions(@NotNull String commentId, @Nullable Collection<Reaction> reactions) {
    for (MySelectableComponent child : myChildComponents) {
      if (child instanceof MyCommentComponent) {
        MyCommentComponent comment = (MyCommentComponent)child;
        if (comment.getComment().getCommentId().equals(commentId)) {
          comment.updateReactions(reactions);
        }
      }
    }
  }

  /**
   * The background is recomputed from the subclass colour whenever selection changes. The
   * constructor already calls the abstract getChildComponentBackground while the panel is being
   * built.
   */
  private class MySelectableComponent extends JPanel {
    private static final long serialVersionUID = -6258907519922505212L;
    private boolean mySelected;

    MySelectableComponent(LayoutManager layout) {
      super(layout);
      updateBackground();
    }

    public void setSelected(boolean selected) {
      mySelected = selected;
      updateBackground();
      repaint();
    }

    public boolean isSelected() {
      return mySelected;
    }

    private void updateBackground() {
      UtilKt.setBackgroundSmartly(this, getChildComponentBackground(mySelected));
    }
  }

  @FunctionalInterface
  private interface OpenInBrowserConsumer {
    void accept(@NotNull Comment comment, @Nullable String reviewId, @Nullable String fileId, @Nullable String revisionId);
  }

  private class MyCommentComponent extends MySelectableComponent implements Disposable {
    private static final long serialVersionUID = -1348184184025290087L;
    private final CommentComponent myBasicComponent;
    /**
     * On confirm, a reply or a changed edit keeps the editor open until the perform call's
     * callback hides it and notifies listeners. An unchanged edit, a cancel, or a reply with no
     * discussion closes the editor at once.
     */
    private final EditCommentPanel myEditingComponent = new EditCommentPanel(myProject) {
      private static final long serialVersionUID = 5772949048065050864L;

      @Override
      protected void editingFinished(boolean ok) {
        boolean needToHideEditor = true;
        if (ok) {
          Comment comment = getComment();
          String newText = myEditingComponent.getText();
          if (myReply) {
            Discussion discussion = getDiscussion();
            if (discussion != null) {
              needToHideEditor = false;
              discussion.performReply(myProject, comment.getCommentId(), newText, () -> {
                hideEditor(true);
                fireEditorApplied(true);
              });
            }
          }
          else {
            String oldText = comment.getText();
            // Saving identical text sends nothing and just closes the editor.
            if (!newText.equals(oldText)) {
              needToHideEditor = false;
              comment.performEdit(myProject, newText, () -> {
                hideEditor(true);
                fireEditorApplied(false);
              });
            }
          }
        }
        if (needToHideEditor) {
          hideEditor(true);
        }
      }
    };
    private Disposable myGithubAndGitlabCheckingDisposable; // null means the check is not being done
    private boolean myReply;
    /**
     * Id of the comment that was selected when the editor opened, restored on close when
     * requested.
     */
    private Object mySavedSelection;

    private MyCommentComponent(@NotNull Disposable parentDisposable, @NotNull Comment comment, boolean resolved, boolean first) {
      super(new VerticalFlowLayout(0, 0, 0, true, false));
      // Registered under the owning UI, so disposing the UI also disposes each comment panel.
      Disposer.register(parentDisposable, this);
      myBasicComponent = new CommentComponent(this, myProject, comment, 8, resolved, first);
      myBasicComponent.setOpaque(false);
      add(myBasicComponent);
      // The editor starts hidden; its visibility is what isInEditing reports.
      myEditingComponent.setVisible(false);
      myEditingComponent.setBorder(IdeBorderFactory.createEmptyBorder(8, 0, 0, 0));
      add(myEditingComponent);
      setOpaque(true);
      setSelected(false);
      // Double-clicking runs the edit action only when that action is enabled in this panel's data
      // context.
      new DoubleClickListener() {
        @Override
        protected boolean onDoubleClick(MouseEvent event) {
          DataContext dataContext = DataManager.getInstance().getDataContext(MyCommentComponent.this);
          if (EditCommentAction.isEnabled(dataContext, null)) {
            EditCommentAction.execute(dataContext);
            return true;
          }
          return false;
        }
      }.installOn(this);

      DiscussionsUtil.installHyperlinkHandlerInComment(this);
    }

    @Override
    public void setSelected(boolean selected) {
      super.setSelected(selected);
      // Deselecting a panel whose editor text is empty closes the editor without restoring
      // selection. A non-empty editor stays open.
      if (!selected && myEditingComponent.getText().isEmpty()) {
        hideEditor(false);
      }
    }

    @Override
    public void dispose() {
    }

    public Comment getComment() {
      return myBasicComponent.getComment();
    }

    void showEditor(boolean reply, @Nullable String content, int caretPosition) {
      Comment selectedComment = getSelectedComment();
      mySavedSelection = selectedComment == null ? null : selectedComment.getCommentId();
      // Selection is cleared before the editor is made visible. As a result, the setSelected
      // override finds no editor open and does not close the one being opened.
      clearSelection();
      myReply = reply;
      myEditingComponent.setVisible(true);
      myEditingComponent.setHeaderText(reply ? "Reply to " + getComment().getAuthor() + ":" : "Edit comment:");
      // Precedence: the given content first, then an empty reply, otherwise the comment's current
      // text for an edit.
      myEditingComponent.setText(content != null ? content : reply ? "" : getComment().getText());
      // A negative caret position leaves focus where it is.
      if (caretPosition >= 0) {
        myEditingComponent.requestFocusToTextArea();
        myEditingComponent.setCaretPosition(caretPosition);
      }
      // Any check still running from a previous opening is cancelled before a new one starts. The
      // new check is tied to a fresh disposable registered under the owning UI.
      if (myGithubAndGitlabCheckingDisposable != null) {
        Disposer.dispose(myGithubAndGitlabCheckingDisposable);
      }
      if (DisposableUtilities.isDisposed(DiscussionBaseUI.this)) {
        myGithubAndGitlabCheckingDisposable = null;
      }
      else {
        Disposable disposable = Disposer.newDisposable();
        Disposer.register(DiscussionBaseUI.this, disposable);
        myGithubAndGitlabCheckingDisposable = disposable;
        myEditingComponent.checkGithubAndGitlab(myProject,
                                                success -> {
                                                  // Results arriving after the check's disposable was
                                                  // disposed (editor closed or reopened) are ignored.
                                                  // Otherwise any result other than TRUE, including
                                                  // null, closes the editor.
                                                  if (!DisposableUtilities.isDisposed(disposable) && !Boolean.TRUE.equals(success)) {
                                                    DiscussionBaseUI.this.hideEditor();
                                                  }
                                                },
                                                DiscussionBaseUI.this::hideEditor,
                                                disposable);
      }
    }

    void hideEditor(boolean restoreSelection) {
      // Returns early when no editor is open, so calling it repeatedly is harmless.
      if (!isInEditing()) return;
      if (myGithubAndGitlabCheckingDisposable != null) {
        Disposer.dispose(myGithubAndGitlabCheckingDisposable);
        myGithubAndGitlabCheckingDisposable = null;
      }
      myEditingComponent.setVisible(false);
      if (mySavedSelection != null) {
        // mySavedSelection is cleared in both cases, so a saved selection is used at most once.
        if (restoreSelection) {
          setSelectedComment(mySavedSelection);
        }
        mySavedSelection = null;
      }
    }

    boolean isInEditing() {
      return myEditingComponent.isVisible();
    }

    void updateReactions(@Nullable Collection<Reaction> reactions) {
      myBasicComponent.updateReactions(reactions);
    }
  }

  private class MyExpandHyperlinkComponent extends MySelectableComponent {
    private static final long serialVersionUID = -9003828876179263640L;

    MyExpandHyperlinkComponent(int hiddenCommentsCount) {
      super(new BorderLayout());
      // The count is shown as given, for example 3 gives "View 3 more replies".
      HyperlinkLabel hyperlinkLabel = new HyperlinkLabel("View " + hiddenCommentsCount + " more replies", HtmlTextPane.LINK_COLOR, null, null);
      hyperlinkLabel.addHyperlinkListener(new HyperlinkAdapter() {
        protected void hyperlinkActivated(HyperlinkEvent e) {
          expand();
        }
      });
      hyperlinkLabel.setOpaque(false);
      add(hyperlinkLabel, BorderLayout.CENTER);
    }
  }

  /**
   * Both callbacks default to doing nothing, so a listener overrides only what it needs.
   */
  public abstract static class MyListener {
    public void editorShown(@NotNull JComponent editorComponent) {
    }

    public void editorApplied(boolean reply) {
    }
  }

  /**
   * Reapplies the subclass colours to every child, keeping each child's current selection state.
   */
  public void updateBackground() {
    for (MySelectableComponent component : myChildComponents) {
      component.updateBackground();
    }
  }

  public boolean isOpenInBrowserEnabled() {
    return checkOpenInBrowserEnabled(null);
  }

  public void openInBrowser() {
    checkOpenInBrowserEnabled((comment, reviewId, fileId, revisionId) -> comment.openInBrowser(myProject, reviewId, fileId, revisionId));
  }

  /**
   * With a null consumer this only tests availability; otherwise it opens the comment too. It
   * needs a loaded discussion, a selected comment that can open in a browser, and a review id or
   * revision id. The inline revision id is preferred over the file's revision id.
   */
  private boolean checkOpenInBrowserEnabled(@Nullable OpenInBrowserConsumer consumer) {
    Discussion discussion = getDiscussion();
    if (!(discussion instanceof LoadedDiscussion)) return false;
    Comment comment = getSelectedComment();
    if (comment == null || !comment.isOpenableInBrowser()) return false;
    LoadedDiscussion loadedDiscussion = (LoadedDiscussion)discussion;
    String reviewId = loadedDiscussion.getReviewId();
    DiscussionInFile discussionInFile = loadedDiscussion.getDiscussionInFile();
    String inlineRevisionId = discussionInFile.getInlineRevisionId();
    String revisionId = inlineRevisionId != null ? inlineRevisionId : discussionInFile.getRevisionId();
    if (reviewId == null && revisionId == null) return false;
    if (consumer != null) {
      consumer.accept(comment, reviewId, discussionInFile.getFileId(), revisionId);
    }
    return true;
  }
}
