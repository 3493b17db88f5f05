/*
 * Shows a dialog for picking an existing review from a reviews panel that starts on the predefined
 * mentioned filter and reads from the connector passed in. When the first non-empty page of
 * results arrives, the row whose review id matches the given id is selected, or the first row when
 * no id is given. OK, double click, Enter or the diff shortcut confirm the dialog. OK is enabled
 * only for a selected review whose operations handler supports editing revisions, and callers read
 * the choice through getSelectedReview after the dialog closes.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.PopupHandler;
import com.intellij.util.Consumer;
import com.intellij.util.ui.JBUI;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChooseExistingReviewDialog extends DialogWrapper {

  private final UpsourceReviewsPanel myUpsourceReviewsPanel;
  @NotNull private final UpsourceConnector myConnector;
  /**
   * Id of the review to preselect on the first load; null or empty means the first row is selected
   * instead.
   */
  @Nullable private final String myReviewId;
  private ProgressIndicatorBase myProgressIndicator;

  public ChooseExistingReviewDialog(@NotNull Project project, @NotNull UpsourceConnector connector, @Nullable String reviewId) {
    super(project);
    myConnector = connector;
    myReviewId = reviewId;
    myUpsourceReviewsPanel = new MyUpsourceReviewsPanel(project, new ReviewListModel());
    // Registering the panel with the dialog's disposable releases the panel when the dialog is
    // disposed.
    Disposer.register(myDisposable, myUpsourceReviewsPanel);
    // This listener enables OK for any non-null selection; the listener added in the panel
    // subclass runs the stricter editing-revisions check.
    myUpsourceReviewsPanel.getListComponent().getSelectionModel().addListSelectionListener(e -> getOKAction().setEnabled(myUpsourceReviewsPanel.getSelectedReview() != null));
    AnAction okAction = new AnAction() {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        doOKAction();
      }
    };
    // Diff, double click and Enter on the list all confirm the dialog
    List<Shortcut> shortcuts = new ArrayList<>();
    // Shortcut sets that depend on the keymap may be empty, so each one is checked before its
    // entries are collected.
    Shortcut[] diffShortcuts = CommonShortcuts.getDiff().getShortcuts();
    if (diffShortcuts.length > 0) {
      shortcuts.addAll(Arrays.asList(diffShortcuts));
    }
    Shortcut[] doubleClickShortcuts = CommonShortcuts.DOUBLE_CLICK_1.getShortcuts();
    if (doubleClickShortcuts.length > 0) {
      shortcuts.addAll(Arrays.asList(doubleClickShortcuts));
    }
    shortcuts.add(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), null));
    // The combined shortcut set is registered on the list component, so these keys and clicks
    // confirm the dialog from the list.
    okAction.registerCustomShortcutSet(new CustomShortcutSet(shortcuts.toArray(new Shortcut[shortcuts.size()])), myUpsourceReviewsPanel.getListComponent());

    myUpsourceReviewsPanel.setPreferredSize(new Dimension(600, 400));
    setTitle(UpsourceBundle.message("choose.review.dialog.title"));

    // The list's context menu offers only the panel's show-more action.
    PopupHandler.installUnknownPopupHandler(myUpsourceReviewsPanel.getListComponent(),
                                            new DefaultActionGroup(myUpsourceReviewsPanel.getShowMoreAction()),
                                            ActionManager.getInstance());
    // Runs before init so that OK starts disabled; there is no selection yet, so the review is
    // null.
    updateOkButton();
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myUpsourceReviewsPanel;
  }

  @Override
  protected void dispose() {
    if (myProgressIndicator != null) {
      myProgressIndicator.cancel();
    }
    super.dispose();
  }

  /**
   * OK needs a selected review whose operations handler supports editing revisions; with no
   * selection the button is disabled.
   */
  private void updateOkButton() {
    Review review = getSelectedReview();
    setOKActionEnabled(review != null && review.getOperationsHandler().supportEditingRevisions());
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myUpsourceReviewsPanel.getListComponent();
  }

  @Nullable
  public Review getSelectedReview() {
    return myUpsourceReviewsPanel.getSelectedReview();
  }

  private class MyUpsourceReviewsPanel extends UpsourceReviewsPanel {

    public MyUpsourceReviewsPanel(Project project, ReviewListModel listModel) {
      super(project, listModel);
      // The list opens on the predefined mentioned-reviews query.
      setSearchQuery(ReviewPredefinedFilter.MENTIONED.getQuery());
      myList.addListSelectionListener(e -> updateOkButton());
    }

    @NotNull
    @Override
    protected JComponent createToolBar() {
      JComponent component = super.createToolBar();
      component.setBorder(JBUI.Borders.emptyBottom(3));
      return component;
    }

    @Override
    protected void setElements(@NotNull List<ReviewAndParticipants> elements, boolean canShowMore) {
      // The size is captured before the superclass replaces the elements, so preselection happens
      // only when the list goes from empty to non-empty, not on later loads.
      int oldSize = myListModel.getSize();
      super.setElements(elements, canShowMore);
      if (oldSize == 0 && !elements.isEmpty()) {
        // The loop leaves index at the first element whose review id equals myReviewId, or at
        // elements.size() when none matches. For ids a, b, c and id b it stops at 1; for id d it
        // ends at 3 and the selection is cleared; a null or empty id keeps index 0.
        int index = 0;
        if (myReviewId != null && !myReviewId.isEmpty()) {
          for (ReviewAndParticipants element : elements) {
            if (element.getReview().getId().equals(myReviewId)) {
              break;
            }
            index++;
          }
        }
        if (index < elements.size()) {
          myList.addSelectionInterval(index, index);
        }
        else {
          myList.clearSelection();
        }
      }
    }

    @Override
    protected void getUpsourceConnector(@NotNull Consumer<UpsourceConnector> callback) {
      // Hands the dialog's own connector to the callback at once instead of looking one up.
      callback.consume(myConnector);
    }
  }
}
