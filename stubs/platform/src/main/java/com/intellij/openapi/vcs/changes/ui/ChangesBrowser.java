// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

/** A toolbar over a list of changes, each shown by its path and the decorator; a double click shows their diff. */
public class ChangesBrowser extends JPanel implements DataProvider {
  public enum MyUseCase { LOCAL_CHANGES, COMMITTED_CHANGES }

  protected final Project myProject;
  protected final ChangesTreeList myViewer = new ChangesTreeList();
  protected List<Change> myChangesToDisplay;
  private ChangeNodeDecorator myDecorator;
  private boolean myToolbarBuilt;

  /**
   * Only the project and the changes are used; the platform's browser also acts on the lists,
   * initial selection, exclusion, highlighting, listener, use case and file to select.
   */
  public ChangesBrowser(Project project, List<? extends ChangeList> changeLists, List<Change> changes, ChangeList initialListSelection,
                        boolean capableOfExcludingChanges, boolean highlightProblems, Runnable inclusionListener,
                        MyUseCase useCase, VirtualFile toSelect) {
    super(new BorderLayout());
    myProject = project;
    add(myViewer, BorderLayout.CENTER);
    myViewer.myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        List<Change> selected = getSelectedChanges();
        if (e.getClickCount() == 2 && !selected.isEmpty()) showDiffForChanges(selected.toArray(new Change[0]), 0);
      }
    });
    myViewer.myList.setCellRenderer((list, change, index, selected, focused) -> {
      SimpleColoredComponent component = new SimpleColoredComponent();
      component.setFont(list.getFont());
      component.append(ChangesUtil.getFilePath(change).getPath(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
      if (myDecorator != null) myDecorator.decorate(change, component, true);
      component.setOpaque(selected);
      component.setBackground(list.getSelectionBackground());
      return component;
    });
    setChangesToDisplay(changes);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (!myToolbarBuilt) {
      myToolbarBuilt = true;
      DefaultActionGroup group = new DefaultActionGroup();
      buildToolBar(group);
      add(ActionManager.getInstance().createActionToolbar(ActionPlaces.UNKNOWN, group, true).getComponent(), BorderLayout.NORTH);
    }
  }

  protected void buildToolBar(DefaultActionGroup toolBarGroup) {
  }

  /**
   * Opens no diff in this stub; the platform's shows the diff of the given changes.
   */
  protected void showDiffForChanges(Change[] changesArray, int indexInSelection) {
  }

  public void setAlwayExpandList(boolean value) {
  }

  public void setDecorator(ChangeNodeDecorator decorator) {
    myDecorator = decorator;
  }

  public ChangesTreeList getViewer() {
    return myViewer;
  }

  public void setChangesToDisplay(List<Change> changes) {
    myChangesToDisplay = changes;
    myViewer.myModel.clear();
    if (changes != null) changes.forEach(myViewer.myModel::addElement);
  }

  public List<Change> getSelectedChanges() {
    return myViewer.getSelectedChanges();
  }

  public void select(List<Change> changes) {
    List<Integer> indices = new ArrayList<>();
    for (Change change : changes) {
      int index = myViewer.myModel.indexOf(change);
      if (index >= 0) indices.add(index);
    }
    myViewer.myList.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
  }

  public void dispose() {
  }

  @Override
  public Object getData(String dataId) {
    return null;
  }
}
