// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  public TextFieldWithBrowseButton() { super(new JTextField(), null); }

  /**
   * The descriptor and description are ignored and files and folders are always selectable, unlike
   * the IDE, which follows the descriptor.
   */
  public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor) {
    addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(getText());
      chooser.setDialogTitle(title);
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) setText(chooser.getSelectedFile().getPath());
    });
  }

  public String getText() { return getChildComponent().getText(); }

  public void setText(String text) { getChildComponent().setText(text); }
}
