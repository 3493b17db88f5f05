/*
 * Builds a Swing panel where the user either attaches a commit to an existing review by typing or
 * browsing for its ID, or chooses a branch to review from a combo box. The constructor builds the
 * components through setupUI, wraps the editor field so it shows placeholder text, and wires the
 * browse button to a dialog that writes the chosen review ID back. The shared myEnabled flag, the
 * combo's selected item and the warning label's text together drive updateUi, which enables the ID
 * field only when no branch item is selected. Callers supply branches through setBranches, may
 * then preselect an entry, and read the outcome through getReviewId, isBranchReview and
 * getUpsourceBranchId.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.util.EditorTextFieldEmptyTextWrapper;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.upsource.idea.UpsourceBundle.message;

public class UpsourceCreateOrAttachReviewForm {

  private JPanel myPanel;
  private ComponentWithBrowseButton<EditorTextField> myReviewTextField;
  private JBLabel myWarningLabel;
  private JBLabel myReviewIdLabel;
  /**
   * Holds MyComboBoxItem entries: a single-revision item with a null branch, an optional local
   * branch, then Upsource branches.
   */
  private ComboBox<MyComboBoxItem> mySimpleOrBranchReviewCombo;

  /**
   * Master switch read by updateUi; when false every control is disabled and the warning is hidden
   * whatever its text.
   */
  private boolean myEnabled = true;
  @NotNull private final Project myProject;
  @NotNull private final EditorTextField myReviewEditorField;
  @NotNull private final EditorTextFieldEmptyTextWrapper myReviewEditorFieldWithEmptyText;
  /**
   * Renders each combo item's label from its branch, with null standing for the single-revision
   * choice; MyComboBoxItem.toString calls it, so it must be set before any item is shown.
   */
  @NotNull private Function<String, String> mySimpleOrBranchReviewComboItemPresenter;

  public UpsourceCreateOrAttachReviewForm(@NotNull final Project project) {
    myProject = project;
    // Must run first, because it creates myReviewTextField, whose child editor is read on the next
    // line.
    setupUI();
    myReviewEditorField = (EditorTextField)myReviewTextField.getChildComponent();
    myReviewEditorFieldWithEmptyText =
      new EditorTextFieldEmptyTextWrapper(project, myReviewEditorField, message("create.new.review.empty.text"));
    myReviewTextField.addActionListener(e -> {
      AuthManager authManager = AuthManager.getInstance(myProject);
      // Without an auth manager the browse click does nothing.
      if (authManager == null) {
        return;
      }
      authManager.compute((Function<UpsourceConnector, Void>)connector -> {
        // A null connector means there is no Upsource connection, so the user sees an error
        // instead of the dialog.
        if (connector == null) {
          Messages.showErrorDialog(myPanel, message("upsource.not.connected.in.modal.dialog.error"), CommonBundle.getErrorTitle());
          return null;
        }

        // The text already typed is handed to the dialog as its starting review ID.
        ChooseExistingReviewDialog existingReviewDialog = new ChooseExistingReviewDialog(myProject, connector, getReviewId());
        if (existingReviewDialog.showAndGet()) {
          Review selectedReview = existingReviewDialog.getSelectedReview();

          if (selectedReview != null) {
            // The field changes only when the dialog is confirmed and a review is selected;
            // cancelling leaves the typed ID as it was.
            myReviewEditorFieldWithEmptyText.setText(selectedReview.getId());
          }
        }
        return null;
      });
    });
    myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    // A small preferred size stops the label's preferred size from following the length of the
    // warning text.
    myWarningLabel.setPreferredSize(new Dimension(10, 10));
    // For example, null renders the one-revision message and "feature" renders the branch message
    // with "feature" filled in.
    mySimpleOrBranchReviewComboItemPresenter =
      branch -> branch == null ? message("create.review.for.one.revision.only") : message("create.review.branch", branch);
    // Every selection change re-runs updateUi, so picking a branch disables the review ID field
    // and picking the single-revision item enables it again.
    mySimpleOrBranchReviewCombo.addActionListener(e -> {
      updateUi();
    });
    updateUi();
    // Starts with no branches, which hides and empties the combo and clears the warning.
    setBranches(Collections.emptyList(), Collections.emptyList(), null);
  }

  public void setSimpleOrBranchReviewComboItemPresenter(@NotNull Function<String, String> branchId2ItemText) {
    mySimpleOrBranchReviewComboItemPresenter = branchId2ItemText;
  }

  /**
   * Example: enabled with a branch item selected gives an enabled combo, a disabled ID field and
   * label, and a warning that shows only if it has text.
   */
  private void updateUi() {
    mySimpleOrBranchReviewCombo.setEnabled(myEnabled);
    myReviewEditorField.setEnabled(myEnabled && !isBranchReview());
    myReviewIdLabel.setEnabled(myEnabled && !isBranchReview());
    myWarningLabel.setVisible(myEnabled && !myWarningLabel.getText().isEmpty());
  }

  /**
   * Picks the first item that has a branch name but is not an Upsource branch; in lists built by
   * setBranches that is the local branch at index 1.
   */
  public void selectLocalBranch() {
    // attempt to select local branch
    int i;
    for (i = 0; i < mySimpleOrBranchReviewCombo.getItemCount(); i++) {
      MyComboBoxItem item = mySimpleOrBranchReviewCombo.getItemAt(i);
      if (!item.myUpsourceBranch && item.myBranch != null) {
        break;
      }
    }
    // When the loop finds nothing, i equals the item count and the selection stays as it was.
    if (i < mySimpleOrBranchReviewCombo.getItemCount()) {
      mySimpleOrBranchReviewCombo.setSelectedIndex(i);
    }
  }

  public void setSelectedUpsourceBranch(@Nullable String upsourceBranchId) {
    int i;
    for (i = 0; i < mySimpleOrBranchReviewCombo.getItemCount(); i++) {
      MyComboBoxItem item = mySimpleOrBranchReviewCombo.getItemAt(i);
      // Compares only Upsource items, with null-safe equality; an ID that matches no item leaves
      // the selection unchanged.
      if (item.myUpsourceBranch && Comparing.equal(upsourceBranchId, item.myBranch)) {
        break;
      }
    }
    if (i < mySimpleOrBranchReviewCombo.getItemCount()) {
      mySimpleOrBranchReviewCombo.setSelectedIndex(i);
    }
  }

  @Nullable
  public String getUpsourceBranchId() {
    MyComboBoxItem selectedItem = (MyComboBoxItem)mySimpleOrBranchReviewCombo.getSelectedItem();
    // Returns null for the local branch item even though isBranchReview is true for it.
    return selectedItem != null && selectedItem.isUpsourceBranch() ? selectedItem.getBranch() : null;
  }

  /**
   * True for both local and Upsource branch items; false for the single-revision item or an empty,
   * hidden combo.
   */
  public boolean isBranchReview() {
    MyComboBoxItem item = (MyComboBoxItem)mySimpleOrBranchReviewCombo.getSelectedItem();
    return item != null && item.getBranch() != null;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
    updateUi();
  }

  @NotNull
  public String getReviewId() {
    return myReviewEditorFieldWithEmptyText.getText();
  }

  public EditorTextFieldEmptyTextWrapper getReviewEditorFieldWithEmptyText() {
    return myReviewEditorFieldWithEmptyText;
  }

  public ComponentWithBrowseButton<? extends EditorTextField>  getReviewTextField() {
    return myReviewTextField;
  }

  private void updateReviewedBranchWarning(@NotNull List<String> branches) {
    // An empty list clears the text, and updateUi then hides the label.
    if (branches.isEmpty()) {
      myWarningLabel.setText("");
    }
    else {
      // For example, branches a and b produce a message listing "a, b" and warning that the
      // single-revision option attaches the commit to none of those branch reviews.
      myWarningLabel.setText("<html>There are reviews created for following Upsource branches: " +
                             StringUtil.join(branches, ", ") +
                             ". With \"" +
                             message("create.new.review.empty.text") +
                             "\" option selected, the commit won't be attached to any existing branch review.</html>");
    }
    // Refreshes the whole form, not only the warning, so it also picks up the new combo state.
    updateUi();
  }

  public void setBranches(@NotNull Collection<String> reviewedBranches,
                          @NotNull Collection<String> branchesToReview,
                          @Nullable String localBranchNameToReview) {
    // With nothing to choose between, the combo is hidden and emptied, so isBranchReview is false.
    if (branchesToReview.isEmpty() && (localBranchNameToReview == null)) {
      mySimpleOrBranchReviewCombo.setVisible(false);
      mySimpleOrBranchReviewCombo.setModel(new DefaultComboBoxModel<>());
    }
    else {
      mySimpleOrBranchReviewCombo.setVisible(true);
      List<MyComboBoxItem> items = new ArrayList<>();
      // The single-revision item always comes first, so index 0 is the non-branch default.
      items.add(new MyComboBoxItem(null, false));
      if (localBranchNameToReview != null) {
        // Example: local "dev" with branchesToReview {"b", "a"} gives the items one-revision, dev,
        // a, b, where only a and b are Upsource branches.
        items.add(new MyComboBoxItem(localBranchNameToReview, false));
      }
      for (String branch : ContainerUtil.sorted(branchesToReview)) {
        items.add(new MyComboBoxItem(branch, true));
      }
      mySimpleOrBranchReviewCombo.setModel(new DefaultComboBoxModel<>(items.toArray(new MyComboBoxItem[0])));
      // Each new branch list resets the choice to the single-revision item, dropping any earlier
      // preselection.
      mySimpleOrBranchReviewCombo.setSelectedIndex(0);
    }
    // Reviewed branches only feed the warning text; they never become combo items.
    updateReviewedBranchWarning(ContainerUtil.sorted(reviewedBranches));
  }

  private void createUIComponents() {
    // The callback hands each editor created for the review ID field to the placeholder wrapper.
    myReviewTextField = new ComponentWithBrowseButton<>(
      ReviewUtil.createReviewIdTextField(myProject, editor -> myReviewEditorFieldWithEmptyText.updateEditor(editor)), null);
  }

  private void setupUI() {
    createUIComponents();
    myPanel = new JPanel();
    // Three rows by two columns: the combo spans row 0, the label and ID field share row 1, and
    // the warning spans row 2.
    myPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myWarningLabel = new JBLabel();
    myPanel.add(myWarningLabel,
                new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myReviewIdLabel = new JBLabel();
    myReviewIdLabel.setText("Review ID:");
    myPanel.add(myReviewIdLabel,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                    null, null, null));
    myPanel.add(myReviewTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                       null, null));
    mySimpleOrBranchReviewCombo = new ComboBox();
    myPanel.add(mySimpleOrBranchReviewCombo,
                new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  public JComponent getRootComponent() {
    return myPanel;
  }

  /**
   * Non-static so toString can reach the form's current presenter; the null-branch/false,
   * named/false and named/true forms stand for the single-revision, local-branch and
   * Upsource-branch choices.
   */
  private class MyComboBoxItem {
    @Nullable private final String myBranch;
    private final boolean myUpsourceBranch;

    public MyComboBoxItem(@Nullable String branch, boolean isUpsourceBranch) {
      myBranch = branch;
      myUpsourceBranch = isUpsourceBranch;
    }

    @Nullable
    public String getBranch() {
      return myBranch;
    }

    public boolean isUpsourceBranch() {
      return myUpsourceBranch;
    }

    @Override
    public String toString() {
      // The combo shows whatever the presenter returns for this branch.
      return mySimpleOrBranchReviewComboItemPresenter.fun(myBranch);
    }
  }
}
