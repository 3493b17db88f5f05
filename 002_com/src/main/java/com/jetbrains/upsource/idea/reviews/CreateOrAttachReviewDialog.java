/*
 * Builds a dialog that asks whether to create a new review or attach commits to an existing one,
 * using a form seeded with reviewed and reviewable branch names. The static entry point shows the
 * dialog. Only when the user confirms does it record feature usage and pass the form's review id,
 * branch-review flag and branch id, together with the commits, to ReviewUtil. The layout is built
 * in code as a three-row grid: a description label, the form, and a spacer.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.util.StatisticsUtil;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;

import java.awt.Insets;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateOrAttachReviewDialog extends DialogWrapper {

  private final Project myProject;
  private JPanel myPanel;
  private UpsourceCreateOrAttachReviewForm myForm;

  /**
   * setupUI must run before init, because init calls createCenterPanel, which returns the panel
   * that setupUI builds; the branches are pushed to the form only after that.
   */
  private CreateOrAttachReviewDialog(@NotNull Project project, @NotNull Collection<String> reviewedBranches, @NotNull Collection<String> branchesToReview, @Nullable String localBranchNameToReview) {
    super(project);
    myProject = project;
    setupUI();
    setTitle(UpsourceBundle.message("upsource-review"));
    init();
    myForm.setBranches(reviewedBranches, branchesToReview, localBranchNameToReview);
  }

  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  /**
   * Shows the dialog modally; cancelling it does nothing further.
   */
  public static void showDialog(@NotNull Project project,
                                @NotNull List<VcsRevisionFullInfo> commits,
                                @NotNull Collection<String> reviewedBranches,
                                @NotNull Collection<String> branchesToReview,
                                @Nullable String localBranchNameToReview) {
    CreateOrAttachReviewDialog dialog = new CreateOrAttachReviewDialog(project, reviewedBranches, branchesToReview, localBranchNameToReview);
    if (dialog.showAndGet()) {
      StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.CREATE_REVIEW_OR_ATTACH_REVISIONS);
      ReviewUtil.createReviewOrAttachToExistingOne(project, dialog.getReviewId(), commits, dialog.isBranchReview(), dialog.getUpsourceBranchId());
    }
  }

  @NotNull
  private String getReviewId() {
    return myForm.getReviewId();
  }

  @Nullable
  private String getUpsourceBranchId() {
    return myForm.getUpsourceBranchId();
  }

  private boolean isBranchReview() {
    return myForm.isBranchReview();
  }

  /**
   * Called first in setupUI so that the form exists before its root component is added to the
   * layout.
   */
  private void createUIComponents() {
    myForm = new UpsourceCreateOrAttachReviewForm(myProject);
  }
  /** Lays out the description label, the form and a trailing spacer.
   *
   * @noinspection ALL
   */
  private void setupUI() {
    createUIComponents();
    myPanel = new JPanel();
    // Three rows in one column: the label, the form (which may grow both ways), and a spacer that
    // absorbs extra vertical space.
    myPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JBLabel jBLabel1 = new JBLabel();
    // The label text comes from the resource bundle and is stripped of its ampersand mnemonic
    // marker.
    loadLabelText(jBLabel1, ResourceBundle.getBundle("com/jetbrains/upsource/idea/UpsourceBundle").getString("review.revisions.create.or.attach.dialog.text"));
    myPanel.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPanel.add(myForm.getRootComponent(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer1 = new Spacer();
    myPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

/**
 * The first '&' followed by any other character marks that character as the mnemonic, indexed by
 * its position in the stripped text. A doubled '&' yields a literal '&', and a trailing '&' is
 * dropped. For example, "Create &review" becomes "Create review" with mnemonic 'r' at index 7, and
 * "A&&B" becomes "A&B" with no mnemonic.
 */
private void loadLabelText( JLabel component, String text ) {
  StringBuffer result = new StringBuffer();
  boolean haveMnemonic = false;
  char mnemonic = '\0';
  int mnemonicIndex = -1;
  for( int i = 0; i < text.length(); i++ ) {
    if( text.charAt( i ) == '&' ) {
      i++;
      if( i == text.length() ) break;
      if( !haveMnemonic && text.charAt( i ) != '&' ) {
        haveMnemonic = true;
        mnemonic = text.charAt( i );
        mnemonicIndex = result.length();
      }
    }
    result.append( text.charAt( i ) );
  }
  component.setText( result.toString() );
  // The label's mnemonic properties are set only when a marker was found.
  if( haveMnemonic ) {
    component.setDisplayedMnemonic( mnemonic );
    component.setDisplayedMnemonicIndex( mnemonicIndex );
  }
}
}
