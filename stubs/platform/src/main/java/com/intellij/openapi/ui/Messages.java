// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Headless, a message is printed and a question gets the button index in -Dhost.answer, else its default answer. */
public class Messages {
  public static final int YES = 0;

  private static boolean headless(String title, String message) {
    if (GraphicsEnvironment.isHeadless()) System.out.println("Message: " + title + " - " + message);
    return GraphicsEnvironment.isHeadless();
  }

  /**
   * When -Dhost.answer is unset or not an integer, Integer.getInteger returns defaultIndex, so a
   * headless run takes the default button.
   */
  private static int answer(int defaultIndex) { return Integer.getInteger("host.answer", defaultIndex); }

  public static Icon getInformationIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }

  public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }

  public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }

  public static void showErrorDialog(Component component, String message, String title) {
    if (!headless(title, message)) JOptionPane.showMessageDialog(component, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorDialog(Component component, String message) { showErrorDialog(component, message, "Error"); }

  public static void showErrorDialog(Project project, String message, String title) { showErrorDialog((Component)null, message, title); }

  public static void showInfoMessage(Component component, String message, String title) {
    if (!headless(title, message)) JOptionPane.showMessageDialog(component, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showInfoMessage(Project project, String message, String title) { showInfoMessage((Component)null, message, title); }

  public static int showDialog(Project project, String message, String title, String[] options, int defaultIndex, Icon icon) {
    if (headless(title, message + " " + String.join(" | ", options))) return answer(defaultIndex);
    return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options,
                                        options[defaultIndex]);
  }

  /**
   * focusedIndex is ignored and moreInfo is appended to the message, whereas the IDE shows it
   * separately.
   */
  public static int showDialog(Project project, String message, String title, String moreInfo, String[] options, int defaultIndex,
                               int focusedIndex, Icon icon) {
    return showDialog(project, moreInfo == null ? message : message + "\n\n" + moreInfo, title, options, defaultIndex, icon);
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    return showYesNoDialog(message, title, icon);
  }

  public static int showYesNoDialog(String message, String title, Icon icon) {
    if (headless(title, message)) return answer(YES);
    return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
  }
}
