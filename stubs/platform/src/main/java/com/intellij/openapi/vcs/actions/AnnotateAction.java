// Stand-in for the IDE host's API: "Annotate" on the editor's popup shows each line's commit and author in the gutter.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.annotate.AnnotationGutterActionProvider;
import com.intellij.openapi.vcs.annotate.UpToDateLineNumberListener;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitVcs;
import git4idea.annotate.GitFileAnnotation;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class AnnotateAction extends AnAction {
  private static final ExtensionPointName<Object> PROVIDERS = ExtensionPointName.create("com.intellij.annotationGutterActionProvider");

  public AnnotateAction() { super("Annotate"); }

  @Override
  public void update(AnActionEvent e) {
    VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
    // This stub enables Annotate only for files under a Git root. The platform's Annotate works
    // for any VCS that offers an annotation provider.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null && e.getData(CommonDataKeys.EDITOR) instanceof EditorEx && file != null
                                             && ProjectLevelVcsManager.getInstance(e.getProject()).getVcsFor(file) instanceof GitVcs);
  }

  /** Puts the annotation column before the editor's gutter (in place of an earlier one). */
  @Override
  public void actionPerformed(AnActionEvent e) {
    EditorEx editor = (EditorEx)e.getData(CommonDataKeys.EDITOR);
    try {
      JPanel header = new JPanel(new BorderLayout());
      header.add(new Gutter(editor, new GitFileAnnotation(e.getProject(), e.getData(CommonDataKeys.VIRTUAL_FILE))), BorderLayout.WEST);
      header.add(editor.getGutterComponentEx(), BorderLayout.CENTER);
      // This stub shows the column by replacing the scroll pane's row header with its own panel,
      // and it builds the annotation on the calling thread. The platform loads the annotation in a
      // background task and draws it as text annotations in the editor's own gutter.
      editor.getScrollPane().setRowHeaderView(header);
    }
    catch (VcsException ex) {
      Messages.showErrorDialog(e.getProject(), ex.getMessage(), "Annotate");
    }
  }

  /** The annotation column; its popup holds the actions of the annotation gutter action providers for the clicked line. */
  public static class Gutter extends JComponent {
    private final EditorEx myEditor;
    private final GitFileAnnotation myAnnotation;
    private final List<AnAction> myActions = new ArrayList<>();

    Gutter(EditorEx editor, GitFileAnnotation annotation) {
      myEditor = editor;
      myAnnotation = annotation;
      for (Object provider : PROVIDERS.getExtensions()) myActions.add(((AnnotationGutterActionProvider)provider).createAction(annotation));
      setFont(editor.getContentComponent().getFont());
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) { popup(e); }

        @Override
        public void mouseReleased(MouseEvent e) { popup(e); }
      });
    }

    private void popup(MouseEvent e) {
      if (!e.isPopupTrigger()) return;
      ActionGroup group = getActions(myEditor.xyToVisualPosition(new Point(0, e.getY())).line);
      ActionManager.getInstance().createActionPopupMenu("AnnotateGutter", group).getComponent().show(this, e.getX(), e.getY());
    }

    /** The providers' actions, told the (0-based) line they act on. */
    public ActionGroup getActions(int line) {
      for (AnAction action : myActions) if (action instanceof UpToDateLineNumberListener) ((UpToDateLineNumberListener)action).consume(line);
      return new DefaultActionGroup(myActions);
    }

    private String text(int line) {
      GitFileAnnotation.Line l = myAnnotation.getLine(line);
      return l == null ? "" : l.hash().substring(0, 8) + " " + l.author();
    }

    @Override
    public Dimension getPreferredSize() {
      int width = 0;
      for (int i = 0; i < myAnnotation.getLineCount(); i++) width = Math.max(width, getFontMetrics(getFont()).stringWidth(text(i)));
      return new Dimension(width + 12, myEditor.getContentComponent().getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Rectangle clip = g.getClipBounds();
      g.setColor(new Color(0xF4F4E8));
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
      g.setColor(Color.DARK_GRAY);
      g.setFont(getFont());
      FontMetrics fm = g.getFontMetrics();
      for (int i = 0; i < myAnnotation.getLineCount(); i++) {
        int y = myEditor.logicalPositionToXY(new LogicalPosition(i, 0)).y;
        if (y > clip.y + clip.height) break;
        if (y + fm.getHeight() >= clip.y) g.drawString(text(i), 6, y + fm.getAscent());
      }
    }
  }
}
