// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

/** Shows one configurable in a plain dialog and applies it on OK. */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() { return INSTANCE; }

  /** Configurables the host registered, found by their display name. */
  public static final java.util.List<SearchableConfigurable> REGISTERED = new java.util.concurrent.CopyOnWriteArrayList<>();

  public <T extends SearchableConfigurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
    show(project != null ? project.getComponent(configurableClass) : ApplicationManager.getApplication().getComponent(configurableClass));
  }

  public void showSettingsDialog(Project project, String nameToSelect) {
    REGISTERED.stream().filter(c -> nameToSelect.equals(c.getDisplayName())).findFirst().ifPresent(this::show);
  }

  private void show(SearchableConfigurable configurable) {
    JComponent component = configurable.createComponent();
    configurable.reset();
    int answer = javax.swing.JOptionPane.showConfirmDialog(null, component, configurable.getDisplayName(), javax.swing.JOptionPane.OK_CANCEL_OPTION,
                                                           javax.swing.JOptionPane.PLAIN_MESSAGE);
    try {
      if (answer == javax.swing.JOptionPane.OK_OPTION && configurable.isModified()) configurable.apply();
    }
    catch (ConfigurationException e) {
      javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), configurable.getDisplayName(), javax.swing.JOptionPane.ERROR_MESSAGE);
    }
    finally {
      configurable.disposeUIResources();
    }
  }
}
