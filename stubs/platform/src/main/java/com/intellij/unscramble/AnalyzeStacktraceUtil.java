// Stand-in for the IDE host's API, written from the plug-in's calls; also the host's own "Analyze Stack Trace" console.
package com.intellij.unscramble;

import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ExecutionManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

public class AnalyzeStacktraceUtil {
  /**
   * project and parentDisposable are ignored, and the panel is a plain text area, where the
   * IntelliJ Platform's panel is an editor disposed with the parent.
   */
  public static StacktraceEditorPanel createEditorPanel(Project project, Disposable parentDisposable) {
    return new StacktraceEditorPanel();
  }

  /** The host's action: asks for a stack trace (the clipboard's text first) and shows it in a console. */
  public static void analyze(Project project) {
    StacktraceEditorPanel panel = createEditorPanel(project, null);
    panel.pasteTextFromClipboard();
    if (JOptionPane.showConfirmDialog(null, panel, "Analyze Stack Trace", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      addConsole(project, "<Stacktrace>", panel.getText());
    }
  }

  /** A console with the text, its toolbar (place ANALYZE_STACKTRACE_PANEL_TOOLBAR) holding the console's actions. */
  public static RunContentDescriptor addConsole(Project project, String title, String text) {
    ConsoleViewImpl console = new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), true, false);
    console.print(text, ConsoleViewContentType.ERROR_OUTPUT);
    JPanel panel = new Panel(console);
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("ANALYZE_STACKTRACE_PANEL_TOOLBAR",
                                                                          new DefaultActionGroup(console.createConsoleActions()), false);
    toolbar.setTargetComponent(console.getComponent());
    panel.add(toolbar.getComponent(), BorderLayout.WEST);
    panel.add(console.getComponent(), BorderLayout.CENTER);
    RunContentDescriptor descriptor = new RunContentDescriptor(console, null, panel, title, null);
    ExecutionManager.getInstance(project).getContentManager().showRunContent(DefaultRunExecutor.getRunExecutorInstance(), descriptor);
    return descriptor;
  }

  /** The console's panel: its actions get the console's editor and project. */
  private static class Panel extends JPanel implements DataProvider {
    private final ConsoleViewImpl myConsole;

    Panel(ConsoleViewImpl console) {
      super(new BorderLayout());
      myConsole = console;
    }

    @Override
    public Object getData(String dataId) {
      return CommonDataKeys.EDITOR.is(dataId) ? myConsole.getEditor() : CommonDataKeys.PROJECT.is(dataId) ? myConsole.getEditor().getProject() : null;
    }
  }

  public static class StacktraceEditorPanel extends JPanel {
    private final JTextArea myTextArea = new JTextArea(20, 80);

    StacktraceEditorPanel() {
      super(new BorderLayout());
      add(new JScrollPane(myTextArea), BorderLayout.CENTER);
    }

    public String getText() { return myTextArea.getText(); }

    public void pasteTextFromClipboard() {
      try {
        myTextArea.setText((String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
      }
      catch (Exception ignored) {
      }
    }
  }
}
