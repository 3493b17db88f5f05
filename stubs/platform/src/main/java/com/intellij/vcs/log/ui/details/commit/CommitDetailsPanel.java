// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.ui.details.commit;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.ui.frame.CommitPresentationUtil;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CommitDetailsPanel extends JPanel {
  public static class RootColor {
    private final VirtualFile myRoot;
    private final Color myColor;

    public RootColor(VirtualFile root, Color color) {
      myRoot = root;
      myColor = color;
    }
  }

  /**
   * No hyperlink listener is added, so links in a message do nothing here, unlike the IDE's
   * details panel, where they open.
   */
  private final JEditorPane myMessage = new JEditorPane("text/html", "");
  private final JLabel myBranches = new JLabel();
  private final JLabel myRoot = new JLabel();

  public CommitDetailsPanel() {
    super(new BorderLayout());
    myMessage.setEditable(false);
    myRoot.setOpaque(true);
    add(myRoot, BorderLayout.NORTH);
    add(myMessage, BorderLayout.CENTER);
    add(myBranches, BorderLayout.SOUTH);
  }

  public void setCommit(CommitPresentationUtil.CommitPresentation presentation) { myMessage.setText(presentation.getText()); }

  public void setBranches(List<String> branches) { myBranches.setText(branches == null ? "In branches: loading..." : "In branches: " + String.join(", ", branches)); }

  public void setRoot(RootColor root) {
    myRoot.setVisible(root != null);
    if (root != null) {
      myRoot.setText(root.myRoot.getName());
      myRoot.setBackground(root.myColor);
    }
  }
}
