// Stand-in for the IDE host's API: the commit dialog (changed files, message, amend, the checkin handlers' panels), committing through git.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.checkin.GitCheckinEnvironment;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/** Built for the project's changes; headless it is never shown, and commit() does what the Commit button does. */
public class CommitChangeListDialog implements CheckinProjectPanel {
  private static final ExtensionPointName<Object> FACTORIES = ExtensionPointName.create("com.intellij.checkinHandlerFactory");
  private final Project myProject;
  private final List<Change> myChanges;
  private final DefaultTableModel myModel = new DefaultTableModel(new Object[]{"", "File", "Change"}, 0) {
    @Override
    public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : String.class; }

    @Override
    public boolean isCellEditable(int row, int column) { return column == 0; }
  };
  private final JTextArea myMessage = new JTextArea(6, 50);
  private final JCheckBox myAmend = new JCheckBox("Amend commit");
  private final JLabel myError = new JLabel();
  private final JPanel myPanel = new JPanel(new BorderLayout(8, 8));
  private final List<RefreshableOnComponent> myAdditionalComponents = new ArrayList<>();
  private final List<CheckinHandler> myHandlers = new ArrayList<>();
  private final Disposable myDisposable = Disposer.newDisposable();
  private JDialog myDialog;

  public CommitChangeListDialog(Project project) {
    myProject = project;
    FileDocumentManager.getInstance().saveAllDocuments();
    // Every change of every list is listed and checked, where the platform's dialog starts from
    // one change list.
    myChanges = ChangeListManager.getInstance(project).getAllChanges();
    for (Change change : myChanges) {
      String path = ChangesUtil.getFilePath(change).getPath();
      myModel.addRow(new Object[]{true, path.startsWith(project.getBasePath() + "/") ? path.substring(project.getBasePath().length() + 1) : path,
        change.getType().name().toLowerCase()});
    }
    JTable table = new JTable(myModel);
    table.getColumnModel().getColumn(0).setMaxWidth(30);
    Box options = Box.createVerticalBox();
    // Stands for git's options panel but holds only an amend check box, whose state is never saved
    // or restored.
    myAdditionalComponents.add(new GitCheckinEnvironment.GitCheckinOptions() {
      @Override
      public JComponent getComponent() { return myAmend; }

      @Override
      public void refresh() { }

      @Override
      public void saveState() { }

      @Override
      public void restoreState() { }

      @Override
      public boolean isAmend() { return myAmend.isSelected(); }
    });
    options.add(titled("Git", myAmend));
    // Only the handlers' after-commit panels are shown; the platform's dialog also shows their
    // before-commit panels.
    for (Object factory : FACTORIES.getExtensions()) {
      CheckinHandler handler = ((CheckinHandlerFactory)factory).createHandler(this, new CommitContext());
      myHandlers.add(handler);
      RefreshableOnComponent panel = handler.getAfterCheckinConfigurationPanel(myDisposable);
      if (panel == null) continue;
      panel.restoreState();
      myAdditionalComponents.add(panel);
      options.add(titled("After Commit", panel.getComponent()));
    }
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, titled("Changes", new JScrollPane(table)), titled("Commit Message", new JScrollPane(myMessage)));
    split.setResizeWeight(0.6);
    JButton commit = new JButton("Commit"), cancel = new JButton("Cancel");
    commit.addActionListener(e -> {
      if (commit()) myDialog.dispose();
    });
    cancel.addActionListener(e -> close());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(commit);
    buttons.add(cancel);
    myError.setForeground(Color.RED);
    JPanel south = new JPanel(new BorderLayout());
    south.add(myError, BorderLayout.CENTER);
    south.add(buttons, BorderLayout.EAST);
    myPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    myPanel.add(split, BorderLayout.CENTER);
    JPanel east = new JPanel(new BorderLayout());
    east.add(options, BorderLayout.NORTH);
    myPanel.add(east, BorderLayout.EAST);
    myPanel.add(south, BorderLayout.SOUTH);
  }

  private static JComponent titled(String title, JComponent component) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createTitledBorder(title));
    panel.add(component);
    return panel;
  }

  public void show() {
    myDialog = new JDialog(null, "Commit Changes", Dialog.ModalityType.APPLICATION_MODAL);
    myDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    myDialog.addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e) { close(); }
    });
    myDialog.setContentPane(myPanel);
    myDialog.setSize(900, 560);
    myDialog.setLocationRelativeTo(null);
    myDialog.setVisible(true);
  }

  private void close() {
    Disposer.dispose(myDisposable);
    if (myDialog != null) myDialog.dispose();
  }

  /** Hands the options to the handlers, asks them, commits (or amends) the checked changes through git, then tells the handlers. */
  public boolean commit() {
    if (getCommitMessage().isBlank() || getSelectedChanges().isEmpty()) {
      myError.setText(getCommitMessage().isBlank() ? "Enter a commit message" : "Check the changes to commit");
      return false;
    }
    for (RefreshableOnComponent component : myAdditionalComponents) component.saveState();
    for (CheckinHandler handler : myHandlers) if (handler.beforeCheckin() == CheckinHandler.ReturnResult.CANCEL) return false;
    try {
      // Commits on the calling thread, where the platform runs the commit as a background task
      // with progress.
      GitCheckinEnvironment.commit(myProject, getSelectedChanges(), getCommitMessage(), myAmend.isSelected());
    }
    catch (VcsException e) {
      Messages.showErrorDialog(myProject, e.getMessage(), "Commit Failed");
      return false;
    }
    // Reports success on standard output rather than in a notification as the platform does.
    System.out.println((myAmend.isSelected() ? "Amended: " : "Committed: ") + getCommitMessage().lines().findFirst().orElse(""));
    for (CheckinHandler handler : myHandlers) handler.checkinSuccessful();
    Disposer.dispose(myDisposable);
    return true;
  }

  public void setCommitMessage(String message) { myMessage.setText(message); }

  public List<RefreshableOnComponent> getAdditionalComponents() { return myAdditionalComponents; }

  @Override
  public Project getProject() { return myProject; }

  @Override
  public String getCommitMessage() { return myMessage.getText(); }

  @Override
  public Collection<Change> getSelectedChanges() {
    List<Change> selected = new ArrayList<>();
    for (int i = 0; i < myChanges.size(); i++) if ((Boolean)myModel.getValueAt(i, 0)) selected.add(myChanges.get(i));
    return selected;
  }

  @Override
  public Collection<VirtualFile> getVirtualFiles() { return Arrays.asList(ChangesUtil.getFilesFromChanges(getSelectedChanges())); }
}
