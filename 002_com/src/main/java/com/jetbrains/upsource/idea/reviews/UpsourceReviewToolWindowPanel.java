/*
 * Builds a side tool-window panel around an UpsourceReviewsPanel whose list shows reviews, and
 * wires context actions to whichever review is selected in that list. The embedded panel gets its
 * connector through AuthManager for this project and is registered as a disposable child of this
 * panel. A popup menu and list-scoped shortcuts open details, open the review in a browser, close
 * or reopen it, remove a draft, and show more entries. The selection is also published to the data
 * context under the REVIEW key, so any action can read it from the event.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.CommonActionsPanel;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.components.JBList;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsUtilKt;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceReviewToolWindowPanel extends SimpleToolWindowPanel implements Disposable {

  private final Project myProject;
  private final UpsourceReviewsPanel myUpsourceReviewsPanel;

  public UpsourceReviewToolWindowPanel(@NotNull Project project) {
    // Non-vertical, borderless layout for the tool window panel.
    super(false, true);
    myProject = project;
    // An anonymous subclass changes only two things: the toolbar padding and where the connector
    // comes from.
    myUpsourceReviewsPanel = new UpsourceReviewsPanel(project, new ReviewListModel()) {
      private static final long serialVersionUID = 6759909846303192654L;

      @NotNull
      @Override
      protected JComponent createToolBar() {
        JComponent toolbar = super.createToolBar();
        // Pads the toolbar by 2 on top and bottom and by 4 on left and right; JBUI scales these
        // values for the display.
        toolbar.setBorder(JBUI.Borders.empty(2, 4));
        return toolbar;
      }

      @Override
      protected void getUpsourceConnector(@NotNull Consumer<UpsourceConnector> callback) {
        // Hands the connector to the callback instead of returning it, so callers must continue
        // their work inside the callback.
        AuthManager.getUpsourceConnector(myProject, callback, true);
      }
    };
    // Ties the reviews panel's lifetime to this panel, so disposing this panel disposes the child;
    // that is why dispose() below can stay empty.
    Disposer.register(this, myUpsourceReviewsPanel);
    setContent(myUpsourceReviewsPanel);
    // Runs only after the reviews panel exists, because building the menu asks that panel for its
    // show-more action.
    PopupHandler.installUnknownPopupHandler(myUpsourceReviewsPanel.getListComponent(), createPopupActions(), ActionManager.getInstance());
  }

  private void showDetails() {
    Review review = myUpsourceReviewsPanel.getSelectedReview();
    // Does nothing when no review is selected.
    if (review != null) {
      ReviewDetailsUtilKt.openOrFindReviewDetailsTab(myProject, review);
    }
  }

  private ActionGroup createPopupActions() {
    // Separators split the menu into viewing actions, state-changing actions and list paging.
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(new MyShowDetailsAction());
    group.add(new OpenReviewInBrowserAction());
    group.add(new Separator());
    group.add(new MyCloseOrReopenReviewAction());
    group.add(new MyRemoveDraftReviewAction());
    group.add(new Separator());
    group.add(myUpsourceReviewsPanel.getShowMoreAction());
    return group;
  }

  @NotNull
  public JComponent getPreferredFocusedComponent() {
    JBList listComponent = myUpsourceReviewsPanel.getListComponent();
    return listComponent;
  }

  public void reloadReviews() {
    myUpsourceReviewsPanel.requestReloadingReviews(false, false);
  }

  @NotNull
  public UpsourceReviewsPanel getUpsourceReviewsPanel() {
    return myUpsourceReviewsPanel;
  }

  @Override
  public void dispose() {
  }

  @Override
  @Nullable
  public Object getData(@NotNull String dataId) {
    // Answers the REVIEW key with the current selection, which may be null; every other key falls
    // through to the superclass.
    if (UpsourceDataKeys.REVIEW.equals(DataKey.create(dataId))) {
      return myUpsourceReviewsPanel.getSelectedReview();
    }
    return super.getData(dataId);
  }

  /**
   * Opens the details tab for the selected review.
   */
  private class MyShowDetailsAction extends DumbAwareAction {
    private MyShowDetailsAction() {
      super(UpsourceBundle.message("review.show.details.action.title"),
            UpsourceBundle.message("review.show.details.action.description"), null);
      // Default keys are the first double-click shortcut and plain Enter.
      List<Shortcut> shortcuts = ContainerUtil.newArrayList(CommonShortcuts.DOUBLE_CLICK_1.getShortcuts()[0],
                                                            new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), null));
      final Shortcut[] diffShortcuts = CommonShortcuts.getDiff().getShortcuts();
      // The diff shortcut is added only when the keymap defines one, so an empty keymap entry
      // cannot cause an index error.
      if (diffShortcuts.length > 0) {
        shortcuts.add(diffShortcuts[0]);
      }
      // Registered on the list component, so these keys act only while the list has focus.
      registerCustomShortcutSet(new CustomShortcutSet(shortcuts.toArray(new Shortcut[0])), myUpsourceReviewsPanel.getListComponent());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      showDetails();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      super.update(e);
      // Disabled when nothing is selected; actionPerformed also re-checks for null through
      // showDetails.
      e.getPresentation().setEnabled(myUpsourceReviewsPanel.getSelectedReview() != null);
    }
  }

  /**
   * Supplies the selected review to the shared close/reopen logic.
   */
  private class MyCloseOrReopenReviewAction extends CloseOrReopenReviewActionBase {
    @Override
    @Nullable
    protected Review getReview() {
      return myUpsourceReviewsPanel.getSelectedReview();
    }

    @Override
    @Nullable
    protected LoadedReviewOperationsHandler getReviewOperationsHandler() {
      Review review = getReview();
      if (review == null) return null;
      ReviewOperationsHandler handler = review.getOperationsHandler();
      // Yields null for a missing selection or for a handler that is not a
      // LoadedReviewOperationsHandler.
      if (!(handler instanceof LoadedReviewOperationsHandler)) return null;
      return (LoadedReviewOperationsHandler)handler;
    }
  }

  /**
   * Deletes a locally kept uncommitted review from its manager by id.
   */
  private class MyRemoveDraftReviewAction extends DumbAwareAction {
    private MyRemoveDraftReviewAction() {
      super(UpsourceBundle.message("remove.action.title"),
            UpsourceBundle.message("remove.draft.review.action.description"), null);
      registerCustomShortcutSet(CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.REMOVE), myUpsourceReviewsPanel.getListComponent());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      Review review = myUpsourceReviewsPanel.getSelectedReview();
      if (review != null) {
        UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(myProject);
        // If the project has no manager, the action quietly does nothing.
        if (urm != null) {
          urm.removeReview(review.getId());
        }
      }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      super.update(e);
      Review review = myUpsourceReviewsPanel.getSelectedReview();
      // Hidden and disabled unless the selection is an UncommittedReview, so the remove shortcut
      // has no effect on other reviews.
      e.getPresentation().setEnabledAndVisible(review instanceof UncommittedReview);
    }
  }
}
