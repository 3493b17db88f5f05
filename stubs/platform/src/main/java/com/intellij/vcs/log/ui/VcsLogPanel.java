// Stand-in for the IDE host's API: the log tab, a table of the project's commits whose selection is the main log UI's.
package com.intellij.vcs.log.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.vcs.log.VcsFullCommitDetails;
import com.intellij.vcs.log.VcsLogDataKeys;
import com.intellij.vcs.log.VcsLogFilterCollection;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.impl.VcsProjectLog;
import git4idea.log.GitLogReader;
import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** Reads the commits of all roots (newest first) when created and when a root's HEAD moves; its popup is the group Vcs.Log.ContextMenu. */
public class VcsLogPanel extends JPanel implements DataProvider {
  private static final Logger LOG = Logger.getInstance(VcsLogPanel.class);
  private static final String[] COLUMNS = {"Hash", "Subject", "Author", "Date", "Branches"};
  private final Project myProject;
  private final ToolWindow myToolWindow;
  private final VcsLogUiImpl myUi;
  private final Map<VirtualFile, VcsLogProvider> myProviders;
  private List<VcsFullCommitDetails> myCommits = List.of();
  private Map<String, List<String>> myBranches = Map.of();
  private final JTable myTable = new JTable(new AbstractTableModel() {
    @Override
    public int getRowCount() { return myCommits.size(); }

    @Override
    public int getColumnCount() { return COLUMNS.length; }

    @Override
    public String getColumnName(int column) { return COLUMNS[column]; }

    @Override
    public Object getValueAt(int row, int column) {
      VcsFullCommitDetails c = myCommits.get(row);
      return switch (column) {
        case 0 -> c.getId().asString().substring(0, 8);
        case 1 -> c.getSubject();
        case 2 -> c.getAuthor().getName();
        case 3 -> new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.getAuthorTime()));
        default -> String.join(", ", myBranches.getOrDefault(c.getId().asString(), List.of()));
      };
    }
  });
  private boolean mySyncing;

  public VcsLogPanel(Project project, ToolWindow toolWindow) {
    super(new BorderLayout());
    myProject = project;
    myToolWindow = toolWindow;
    VcsProjectLog log = VcsProjectLog.getInstance(project);
    myUi = log.getMainLogUi();
    myProviders = log.getLogManager().getDataManager().getLogProviders();
    myTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    myTable.getColumnModel().getColumn(0).setMaxWidth(90);
    myTable.getColumnModel().getColumn(1).setPreferredWidth(400);
    myTable.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting() && !mySyncing) myUi.setSelection(selected());
    });
    myUi.addSelectionListener(() -> SwingUtilities.invokeLater(this::showSelection));
    myTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) { popup(e); }

      @Override
      public void mouseReleased(MouseEvent e) { popup(e); }
    });
    add(new JScrollPane(myTable));
    // A refresh of any root reloads every root here; the platform refreshes only the data of the
    // root that changed.
    myProviders.forEach((root, provider) -> provider.subscribeToRootRefreshEvents(List.of(root), r -> reload()));
    reload();
  }

  private void reload() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      List<VcsFullCommitDetails> commits = new ArrayList<>();
      Map<String, List<String>> branches = new HashMap<>();
      myProviders.forEach((root, provider) -> {
        try {
          // At most 1000 commits per root are read, in full, on each reload; the platform's log
          // reads recent commits first and loads the whole history in the background.
          for (Object c : provider.getCommitsMatchingFilter(root, new VcsLogFilterCollection(List.of()), 1000)) commits.add((VcsFullCommitDetails)c);
          // Branch labels come only from Git roots, so Mercurial commits show none here, while the
          // platform's log shows references for every VCS.
          if (provider instanceof GitLogReader) branches.putAll(((GitLogReader)provider).readBranches(root));
        }
        catch (VcsException e) {
          LOG.warn(e);
        }
      });
      commits.sort(Comparator.comparingLong(VcsFullCommitDetails::getCommitTime).reversed());
      SwingUtilities.invokeLater(() -> {
        mySyncing = true;
        myCommits = commits;
        myBranches = branches;
        ((AbstractTableModel)myTable.getModel()).fireTableDataChanged();
        mySyncing = false;
        showSelection();
      });
    });
  }

  private List<VcsFullCommitDetails> selected() {
    return Arrays.stream(myTable.getSelectedRows()).mapToObj(myCommits::get).collect(Collectors.toList());
  }

  /** Selects the rows of the log UI's selection (as "show in the VCS log" sets it), unless they are selected already. */
  private void showSelection() {
    Set<String> hashes = myUi.getVcsLog().getSelectedCommits().stream().map(c -> c.getHash().asString()).collect(Collectors.toSet());
    if (hashes.equals(selected().stream().map(c -> c.getId().asString()).collect(Collectors.toSet()))) return;
    mySyncing = true;
    myTable.clearSelection();
    for (int i = 0; i < myCommits.size(); i++) {
      if (!hashes.contains(myCommits.get(i).getId().asString())) continue;
      myTable.addRowSelectionInterval(i, i);
      myTable.scrollRectToVisible(myTable.getCellRect(i, 0, true));
    }
    mySyncing = false;
  }

  private void popup(MouseEvent e) {
    if (!e.isPopupTrigger()) return;
    int row = myTable.rowAtPoint(e.getPoint());
    if (row >= 0 && !myTable.isRowSelected(row)) myTable.setRowSelectionInterval(row, row);
    ActionManager manager = ActionManager.getInstance();
    manager.createActionPopupMenu("Vcs.Log.ContextMenu", (ActionGroup)manager.getAction("Vcs.Log.ContextMenu")).getComponent().show(myTable, e.getX(), e.getY());
  }

  public JTable getTable() { return myTable; }

  @Override
  public Object getData(String dataId) {
    if (VcsLogDataKeys.VCS_LOG.is(dataId)) return myUi.getVcsLog();
    if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
    if (PlatformDataKeys.TOOL_WINDOW.is(dataId)) return myToolWindow;
    if (PlatformDataKeys.CONTEXT_COMPONENT.is(dataId)) return myTable;
    return null;
  }
}
