// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.unscramble;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

public class AnalyzeStacktraceUtil {
  public static StacktraceEditorPanel createEditorPanel(Project project, Disposable parentDisposable) {
    return new StacktraceEditorPanel();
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
