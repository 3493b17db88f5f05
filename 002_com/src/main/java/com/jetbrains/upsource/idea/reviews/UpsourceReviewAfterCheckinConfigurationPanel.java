/*
 * Builds the commit-dialog panel where the user chooses whether to get an Upsource review after
 * the commit, and picks a new or existing review or a branch review. The handler is the shared
 * state: refresh copies its stored choices into the widgets, and saveState writes them back. When
 * the panel is added to a window, a pooled-thread lookup runs. It maps the current VCS branches of
 * the changed roots to Upsource branches and finds which of them already have reviews, then hands
 * the result to the form on the UI thread. A suggested review id may also be filled in. updateUi
 * keeps the warning label and the dependent controls in step with the main checkbox and the
 * connection state.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.BranchDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache;
import com.jetbrains.upsource.idea.vcs.VcsCache;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import com.jetbrains.upsource.idea.vcs.support.VcsBranchInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceReviewAfterCheckinConfigurationPanel implements RefreshableOnComponent {

  private static final Logger LOG = Logger.getInstance(UpsourceReviewAfterCheckinConfigurationPanel.class);

  /**
   * Holds the settings read by refresh and written by saveState, and also supplies the changed
   * files per root and the suggested review id.
   */
  @NotNull private final UpsourceCheckinHandler myUpsourceCheckinHandler;

  private JCheckBox myReviewWithUpsourceCheckBox;
  private JPanel myPanel;
  private UpsourceCreateOrAttachReviewForm myCreateOrAttachReviewForm;
  private JBCheckBox myChooseOptionByDefaultCheckBox;
  private JBLabel myUpsourceNotConnectedWarningLabel;
  private final Project myProject;

  /**
   * setupUI must run before anything else here, because it creates every widget field that the
   * following lines and listeners use.
   */
  UpsourceReviewAfterCheckinConfigurationPanel(@NotNull Project project, @NotNull UpsourceCheckinHandler upsourceCheckinHandler) {
    myProject = project;
    myUpsourceCheckinHandler = upsourceCheckinHandler;
    setupUI();
    myUpsourceNotConnectedWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    // Keeps the label's own preferred size small, so its long HTML message fits the width the grid
    // gives it.
    myUpsourceNotConnectedWarningLabel.setPreferredSize(new Dimension(10, 10));
    // Wrapping the text in html tags makes Swing render it as HTML, which lets the message wrap
    // over several lines.
    myUpsourceNotConnectedWarningLabel.setText("<html>" + UpsourceBundle.message("upsource.not.connected.in.modal.dialog.error") + "</html>");
    myUpsourceNotConnectedWarningLabel.setVisible(false);
    myReviewWithUpsourceCheckBox.addActionListener(e -> updateUi());
    // An action in the review id field also ticks the main checkbox, so choosing a review implies
    // asking for one.
    myCreateOrAttachReviewForm.getReviewTextField().addActionListener(e -> {
      myReviewWithUpsourceCheckBox.setSelected(true);
      updateUi();
    });
    updateUi();
  }

  /**
   * With the box unticked, the warning is hidden and the form and default checkbox are disabled.
   * Ticked and connected enables both, and ticked but not connected shows only the warning.
   */
  private void updateUi() {
    AuthManager authManager = AuthManager.getInstance(myProject);
    // A missing AuthManager counts as not connected; otherwise the predicate passed to compute
    // gives the connection state.
    boolean connected = authManager != null && (Boolean)authManager.compute(Objects::nonNull);
    boolean reviewWithUpsourceCheckBoxChecked = myReviewWithUpsourceCheckBox.isSelected();
    myUpsourceNotConnectedWarningLabel.setVisible(reviewWithUpsourceCheckBoxChecked && !connected);
    myCreateOrAttachReviewForm.setEnabled(reviewWithUpsourceCheckBoxChecked && connected);
    myChooseOptionByDefaultCheckBox.setEnabled(reviewWithUpsourceCheckBoxChecked && connected);
  }

  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  @Override
  public void refresh() {
    myReviewWithUpsourceCheckBox.setSelected(myUpsourceCheckinHandler.isReviewWithUpsource());
    myChooseOptionByDefaultCheckBox.setSelected(myUpsourceCheckinHandler.isChooseOptionByDefault());
    ((EditorTextField)myCreateOrAttachReviewForm.getReviewTextField().getChildComponent()).setText(myUpsourceCheckinHandler.getReviewId());
    // A branch review with no Upsource branch id means a review of the local branch. Every other
    // case passes the stored id, which may be null, to the form unchanged.
    if (myUpsourceCheckinHandler.isBranchReview() && myUpsourceCheckinHandler.getUpsourceBranchId() == null) { // default branch review
      myCreateOrAttachReviewForm.selectLocalBranch();
    }
    else {
      myCreateOrAttachReviewForm.setSelectedUpsourceBranch(myUpsourceCheckinHandler.getUpsourceBranchId()); // upsource branch review (maybe null)
    }
    updateUi();
  }

  @Override
  public void saveState() {
    myUpsourceCheckinHandler.setReviewWithUpsource(myReviewWithUpsourceCheckBox.isSelected());
    myUpsourceCheckinHandler.setReviewId(myCreateOrAttachReviewForm.getReviewId());
    // Stored as true only while the review checkbox is also ticked, so unticking the review clears
    // the default even if its box stays checked.
    myUpsourceCheckinHandler.setChooseOptionByDefault(myReviewWithUpsourceCheckBox.isSelected() && myChooseOptionByDefaultCheckBox.isSelected());
    myUpsourceCheckinHandler.setUpsourceBranchId(myCreateOrAttachReviewForm.getUpsourceBranchId());
    myUpsourceCheckinHandler.setBranchReview(myCreateOrAttachReviewForm.isBranchReview());
  }

  @Override
  public void restoreState() {
    // Reloading from the handler throws away any widget edits made since the last saveState.
    refresh();
  }

  /**
   * Each changed VCS root maps to a one-element list holding its current branch. Roots with no
   * cache, no VCS support or no branch info are left out, so the map may be empty.
   */
  @NotNull
  private Map<VirtualFile, List<VcsBranchInfo>> getBranchesForSelectedChanges() {
    Map<VirtualFile, List<VcsBranchInfo>> result = new HashMap<>();
    Map<VirtualFile, Set<FilePath>> changedFiles = myUpsourceCheckinHandler.buildRoot2FilesMap();
    for (VirtualFile vcsRoot : changedFiles.keySet()) {
      VcsCache vcsCache = VcsCacheManager.getForFile(myProject, vcsRoot);
      VcsSupport<?> vcsSupport = vcsCache == null ? null : vcsCache.getVcsSupport();
      VcsBranchInfo branchInfo = vcsSupport != null ? vcsSupport.getCurrentBranchInfo() : null;
      if (branchInfo != null) {
        result.put(vcsRoot, Collections.singletonList(branchInfo));
      }
    }
    return result;
  }

  /**
   * The consumer gets null when no project id is set or no connector is available. Otherwise it
   * gets the set of Upsource branch ids that already have a review, plus a local branch name. The
   * lookup runs on a pooled thread.
   */
  private void computeReviewedBranches(@NotNull Consumer<Pair<Set<String>, String>> consumer) { // (reviewed branches, local branch name)
    UpsourceProjectSettings upsourceProjectSettings = UpsourceProjectSettings.getInstance(myProject);
    String projectId = upsourceProjectSettings != null ? upsourceProjectSettings.getProjectId() : null;
    if (projectId != null && !projectId.isEmpty()) {
      AuthManager.getUpsourceConnector(myProject, (UpsourceConnector connector) -> {
        if (connector == null) {
          consumer.consume(null);
          return;
        }
        Util.executeOnPooledThread(() -> {
          Set<String> reviewedBranches = new HashSet<>();
          String localBranch = null;
          try {
            Map<VirtualFile, List<VcsBranchInfo>> vcsRoot2BranchInfo = getBranchesForSelectedChanges();
            Map<String, BranchDescriptor> upsourceBranches = new HashMap<>();
            for (Map.Entry<VirtualFile, List<VcsBranchInfo>> entry : vcsRoot2BranchInfo.entrySet()) {
              Map<String, BranchDescriptor> upsourceBranchId2Descriptor = UpsourceReviewAfterCheckinConfigurationPanel.computeUpsourceBranches(
                myProject, connector, projectId, entry.getKey(), entry.getValue());
              // Branches from all roots are merged; when two roots yield the same branch id, the
              // later descriptor replaces the earlier one.
              upsourceBranches.putAll(upsourceBranchId2Descriptor);
            }
            for (Map.Entry<String, BranchDescriptor> entry : upsourceBranches.entrySet()) {
              String upsourceBranchId = entry.getKey();
              // A branch counts as reviewed only when its loaded descriptor carries a review id.
              if (entry.getValue().getReviewId() != null) {
                reviewedBranches.add(upsourceBranchId);
              }
            }
            // A local branch is offered only in one case: Upsource knows none of the branches,
            // there is a single root with a single branch, and the server supports branch reviews.
            // Example: one root on "feature" unknown to Upsource gives (empty set, "feature").
            if (upsourceBranches.isEmpty() && vcsRoot2BranchInfo.size() == 1 && connector.supportsBranchReviews()) {
              List<VcsBranchInfo> branchInfos = vcsRoot2BranchInfo.values().iterator().next();
              if (branchInfos.size() == 1) {
                String branchName = branchInfos.get(0).getName();
                if (branchName != null) {
                  localBranch = branchName;
                }
              }
            }
          }
          finally {
            // Lambdas need an effectively final variable, so the last value of localBranch is
            // copied here.
            String finalLocalBranch = localBranch;
            // The result goes back to the UI thread with the panel's modality, so the form is
            // changed from the event thread while the dialog is open.
            Util.invokeLater(() -> consumer.consume(Pair.create(reviewedBranches, finalLocalBranch)),
                                     ModalityState.stateForComponent(myPanel));
          }
        });
      }, ProgressMode.BACKGROUND, false);
    }
    else {
      consumer.consume(null);
    }
  }

  /**
   * Loads details for each matched Upsource branch id, one server call per id. Failures are
   * logged, and ids whose details come back null are dropped.
   */
  @NotNull
  private static Map<String, BranchDescriptor> computeUpsourceBranches(@NotNull Project project,
                                                                       @NotNull UpsourceConnector connector,
                                                                       @NotNull String projectId,
                                                                       @NotNull VirtualFile vcsRoot,
                                                                       @NotNull List<VcsBranchInfo> branches) {
    Set<String> branchIds = doComputeUpsourceBranches(project, connector, projectId, vcsRoot, branches);
    if (branchIds == null) return Collections.emptyMap();
    Map<String, BranchDescriptor> result = new HashMap<>();
    for (String upsourceBranchId: branchIds) {
      BranchDescriptor branchDescriptor = connector.getClient().getRevisionsClient().loadBranchDetails(projectId, upsourceBranchId,
                                                                                                       new LoggingThrowableConsumer(LOG));
      if (branchDescriptor != null) {
        result.put(upsourceBranchId, branchDescriptor);
      }
    }
    return result;
  }

  /**
   * Goes from the VCS root to a cached revision, then to its Upsource revision id, then to the
   * Upsource branches containing that revision, and matches each local branch against them.
   * Returns null when any step finds nothing; the caller treats that as no branches.
   */
  @Nullable
  private static Set<String> doComputeUpsourceBranches(@NotNull Project project,
                                                       @NotNull UpsourceConnector connector,
                                                       @NotNull String projectId,
                                                       @NotNull VirtualFile vcsRoot,
                                                       @NotNull List<VcsBranchInfo> branches) {
    UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(project);
    if (urc == null) return null;

    UpsourceRevisionsCache.MyUpsourceRevisionInfo info = urc.findSuitableUpsourceRevisionForFile(connector, vcsRoot);

    if (info == null) return null;

    // A null id here means this VCS revision cannot be mapped onto an Upsource revision for the
    // project.
    String upsourceRevisionId = connector.computeUpsourceRevisionId(projectId, info.getVcsRevisionId());
    if (upsourceRevisionId == null) return null;
    List<String> upsourceBranchIds = connector.getClient().getRevisionsClient().loadRevisionBranches(projectId,
                                                                                                     upsourceRevisionId,
                                                                                                     new LoggingThrowableConsumer(LOG));
    // A revision on no Upsource branch leaves nothing to match, so the lookup stops here.
    if (upsourceBranchIds.isEmpty()) return null;

    Set<String> result = new HashSet<>();
    for (VcsBranchInfo branchInfo : branches) {
      String upsourceBranchName = computeUpsourceBranchByVcsBranchInfo(branchInfo, upsourceBranchIds);
      if (upsourceBranchName != null) {
        result.add(upsourceBranchName);
      }
    }
    return result;
  }

  /**
   * Tries the branch name first, then suffixes of the branch URL from shortest to longest.
   * Example: URL "a/b/feature" is tried as "feature", then "b/feature", then "a/b/feature".
   * Returns null if no candidate matches.
   */
  @Nullable
  private static String computeUpsourceBranchByVcsBranchInfo(@NotNull VcsBranchInfo vcsBranchInfo,
                                                             @NotNull Collection<String> upsourceBranchIds) {
    String branchName = vcsBranchInfo.getName();
    if (branchName != null) {
      String upsourceBranchName = computeUpsourceBranchByVcsBranchName(branchName, upsourceBranchIds);
      if (upsourceBranchName != null) {
        return upsourceBranchName;
      }
    }
    String branchUrl = vcsBranchInfo.getUrl();
    if (branchUrl != null) {
      String[] fragments = branchUrl.split("/");
      // Starting at the last fragment makes the shortest suffix win, so the most specific tail of
      // the URL is matched first.
      for (int i = fragments.length - 1; i >= 0; --i) {
        String branchNameCandidate = StringUtil.join(Arrays.copyOfRange(fragments, i, fragments.length), "/");
        String upsourceBranchName = computeUpsourceBranchByVcsBranchName(branchNameCandidate, upsourceBranchIds);
        if (upsourceBranchName != null) {
          return upsourceBranchName;
        }
      }
    }
    return null;
  }

  /**
   * An exact id match wins; otherwise the first id ending in "#" plus the name is taken. Example:
   * name "main" with ids ["repo#main"] yields "repo#main", and no match yields null.
   */
  private static String computeUpsourceBranchByVcsBranchName(@NotNull String vcsBranchName, @NotNull Collection<String> upsourceBranchIds) {
    String upsourceBranchId = upsourceBranchIds.contains(vcsBranchName) ? vcsBranchName : null;
    if (upsourceBranchId == null) {
      String suffix = "#" + vcsBranchName;
      upsourceBranchId = ContainerUtil.find(upsourceBranchIds, s -> s.endsWith(suffix));
    }
    return upsourceBranchId;
  }

  /**
   * Called from setupUI before the layout is built, because the layout code adds this form and
   * panel to the grid.
   */
  private void createUIComponents() {
    myCreateOrAttachReviewForm = new UpsourceCreateOrAttachReviewForm(myProject);
    // Combo items with a null branch are labelled as a review of one revision only; any other
    // branch gets the branch-review label naming it.
    myCreateOrAttachReviewForm.setSimpleOrBranchReviewComboItemPresenter(branch ->
      branch == null
      ? UpsourceBundle.message("create.review.for.one.revision.only.in.commit.dialog")
      : UpsourceBundle.message("create.review.branch.in.commit.dialog", branch));
    myPanel = new JPanel() {
      @Override
      public void addNotify() {
        super.addNotify();
        computeReviewedBranches(pair -> {
          // A null result, when there is no project or connector, becomes an empty reviewed set
          // and no local branch.
          Set<String> reviewedBranches = ContainerUtil.notNullize(pair == null ? null : pair.first);
          String localBranch = pair == null ? null : pair.second;
          myCreateOrAttachReviewForm.setBranches(reviewedBranches, Collections.emptyList(), localBranch);
        });
        presetReviewId();
      }
    };
  }

  /**
   * A suggestion is requested when there is no saved state or suggestions are enabled. A non-null
   * id is written into the field on the UI thread and updateUi re-runs; a null id leaves the field
   * as it is.
   */
  private void presetReviewId() {
    UpsourceGlobalSettings settings = UpsourceGlobalSettings.getInstance();
    UpsourceGlobalSettings.MyState state = settings.getState();
    if ((state == null) || (state.isSuggestReview())) {
      myUpsourceCheckinHandler.loadSuggestedReview(reviewId -> {
        if (reviewId != null) {
          ApplicationManager.getApplication().invokeLater(() -> {
            myCreateOrAttachReviewForm.getReviewEditorFieldWithEmptyText().setText(reviewId);
            updateUi();
          }, ModalityState.stateForComponent(myPanel));
        }
      });
    }
  }

  /**
   * Lays out a single-column, five-row grid. Row 0 holds the main checkbox, 1 the warning label, 2
   * the review form, 3 the default checkbox, and 4 a spacer that takes the extra height. The row
   * index in each GridConstraints sets the position, not the order of the add calls.
   */
  private void setupUI() {
    createUIComponents();
    JPanel panel1 = myPanel;
    panel1.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JCheckBox checkBox1;
    checkBox1 = new JCheckBox();
    myReviewWithUpsourceCheckBox = checkBox1;
    // The bundle text may contain an ampersand mnemonic marker, which loadButtonText strips and
    // applies.
    loadButtonText(checkBox1,
                             ResourceBundle.getBundle("com/jetbrains/upsource/idea/UpsourceBundle").getString("after.checkin.review.with.upsource"));
    panel1.add(checkBox1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                             GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK
                                             | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel1.add(myCreateOrAttachReviewForm.getRootComponent(),
                        new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                            GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
                                            | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            null, null, null, 2));
    final Spacer spacer1;
    spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                           GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                           null, null, null));
    final JBCheckBox jBCheckBox1;
    jBCheckBox1 = new JBCheckBox();
    myChooseOptionByDefaultCheckBox = jBCheckBox1;
    loadButtonText(jBCheckBox1,
                             ResourceBundle.getBundle("com/jetbrains/upsource/idea/UpsourceBundle").getString("after.checkin.choose.by.default"));
    panel1.add(jBCheckBox1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                               GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                                               | GridConstraints.SIZEPOLICY_CAN_GROW,
                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                               null, null, null, 2));
    final JBLabel jBLabel1;
    jBLabel1 = new JBLabel();
    myUpsourceNotConnectedWarningLabel = jBLabel1;
    panel1.add(jBLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                            GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
                                            | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            null, null, null, 2));
    final ButtonGroup buttonGroup1;
    buttonGroup1 = new ButtonGroup();
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getComponent.
    return myPanel;
  }

  /**
   * @noinspection ALL
   */
  private void loadButtonText(AbstractButton component, String text) {
    // A single ampersand marks the next character as the mnemonic, and only the first one counts.
    // A double ampersand gives a literal ampersand, and a trailing one is dropped. Example:
    // "Review &with Upsource" gives the text "Review with Upsource" with mnemonic 'w' at index 7,
    // and "A&&B" gives "A&B" with no mnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
