/*
 * Modal dialog that maps an Upsource project to a local root folder and a remote path prefix. The
 * constructor builds the form, fills it either from stored project settings or from defaults, then
 * initializes the dialog. The two getters normalize what the user typed when read, turning the
 * local path into a canonical VFS URL and the remote path into a prefix with leading and trailing
 * slashes. setupUI builds the single-column grid that createCenterPanel returns.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI Form for configuration of project-specific values (remote prefix and local root).
 */
public class ProjectPathMappingDialog extends DialogWrapper {
  private JPanel myPanel;
  private JLabel myUpsourceProjectLabel;
  private LabeledComponent<TextFieldWithBrowseButton> myLocalPathComponent;
  private LabeledComponent<JBTextField> myRemotePathComponent;

  /**
   * When reset is true, the fields show the stored settings; otherwise they show the project base
   * path and "/".
   */
  public ProjectPathMappingDialog(@NotNull Project project, @NotNull String projectName, boolean reset) {
    super(project);
    // Must run first, because every following line dereferences the components it creates.
    setupUI();

    myLocalPathComponent.setBorder(IdeBorderFactory.createEmptyBorder(5, 0, 0, 0));
    myRemotePathComponent.setBorder(IdeBorderFactory.createEmptyBorder(5, 0, 0, 0));
    // The project name is shown in bold through an HTML label.
    myUpsourceProjectLabel.setText("<html>Upsource project <strong>" + projectName + "</strong></html>");
    myLocalPathComponent.getComponent().addBrowseFolderListener("Choose Local Root for Upsource Project", null, project,
                                                                FileChooserDescriptorFactory.createSingleFolderDescriptor());

    UpsourceProjectSettings projectSettings = UpsourceProjectSettings.getInstance(project);
    // This early return also skips setTitle and init below.
    if (projectSettings == null) {
      // Closed project: return without filling in any input.
      return;
    }

    if (reset) {
      final String projectRootPath = projectSettings.getProjectRootPath();
      // Stored path is shown with OS separators, e.g. "/home/me/proj" becomes "\home\me\proj" on
      // Windows; a null path shows as empty.
      myLocalPathComponent.getComponent().setText(projectRootPath == null ? "" : FileUtil.toSystemDependentName(projectRootPath));
      myRemotePathComponent.getComponent().setText(projectSettings.getFileIdPrefix());
    }
    else {
        // A null base path leaves the local field empty, and the remote prefix defaults to the
        // root "/".
        String path = project.getBasePath();
        myLocalPathComponent.getComponent().setText(path != null ? FileUtil.toSystemDependentName(path) : "");
        myRemotePathComponent.getComponent().setText("/");
    }

    setTitle("Upsource: Configure Path Mapping");
    // Called last, after the components and title are ready; DialogWrapper's init obtains the form
    // from createCenterPanel.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    // Puts the initial focus on the local root field.
    return myLocalPathComponent.getComponent();
  }

  @NotNull
  public String getProjectRootUrl() {
    final String localPathText = FileUtil.toSystemIndependentName(myLocalPathComponent.getComponent().getText().trim());
    final String projectRootPath  = FileUtil.toCanonicalPath(localPathText, '/');
    String result = VfsUtil.pathToUrl(projectRootPath);
    return result;
  }

  @NotNull
  public String getFileIdPrefix() {
    // Trimmed and converted to '/' separators, then a slash is forced at both ends, e.g.
    // "repo\sub" gives "/repo/sub/". Empty text gives "/", because the first step adds a slash and
    // the second then finds it already ends with one.
    final String remotePath = myRemotePathComponent.getComponent().getText().trim();
    String prefix = FileUtil.toSystemIndependentName(remotePath);
    if (!prefix.startsWith("/")) {
      prefix = "/" + prefix;
    }
    if (!prefix.endsWith("/")) {
      prefix = prefix + "/";
    }
    return prefix;
  }

  /**
   * Grid of four rows in one column: label, local path, remote path, then a vertical spacer that
   * takes up extra height.
   */
  private void setupUI() {
    myPanel = new JPanel();
    myPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new Spacer();
    myPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                             null, null, null));
    myUpsourceProjectLabel = new JLabel();
    myUpsourceProjectLabel.setText("");
    myUpsourceProjectLabel.setVerticalTextPosition(0);
    myPanel.add(myUpsourceProjectLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                                            null, null));
    myLocalPathComponent = new LabeledComponent();
    // The component is created from this class name, so the name must match the field's generic
    // type for getComponent to cast correctly.
    myLocalPathComponent.setComponentClass("com.intellij.openapi.ui.TextFieldWithBrowseButton");
    // The ampersand marks the mnemonic letter of the label.
    myLocalPathComponent.setText("&Local root path");
    // Preferred width is 400 pixels; -1 leaves the height unspecified.
    myPanel.add(myLocalPathComponent, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          null, new Dimension(400, -1), null));
    myRemotePathComponent = new LabeledComponent();
    myRemotePathComponent.setComponentClass("com.intellij.ui.components.JBTextField");
    myRemotePathComponent.setText("&Upsource remote path");
    myPanel.add(myRemotePathComponent, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           null, null, null));
  }

  /**
   * Returns the same root panel as createCenterPanel.
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }
}
