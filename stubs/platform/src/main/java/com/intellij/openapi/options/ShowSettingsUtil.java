// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** The settings dialog: the registered configurables and the color pages, applied (and the settings saved) on OK or Apply. */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
  private static final ExtensionPointName<Object> COLOR_PAGES = ExtensionPointName.create("com.intellij.colorSettingsPage");

  public static ShowSettingsUtil getInstance() { return INSTANCE; }

  /** Configurables the host registered, found by their display name. */
  public static final java.util.List<SearchableConfigurable> REGISTERED = new java.util.concurrent.CopyOnWriteArrayList<>();

  public <T extends SearchableConfigurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
    // The class is turned into a display name before selecting, so a class with no registered
    // instance gives null and opens the first page, and a page sharing that name can be shown
    // instead; the platform selects the configurable of that class itself.
    showSettingsDialog(project, REGISTERED.stream().filter(configurableClass::isInstance).map(SearchableConfigurable::getDisplayName).findFirst().orElse(null));
  }

  /** Prints the page it opens; shows the dialog unless the host runs headless. */
  public void showSettingsDialog(Project project, String nameToSelect) {
    System.out.println("Settings: " + (nameToSelect == null ? "" : nameToSelect));
    if (GraphicsEnvironment.isHeadless()) return;
    SettingsPanel panel = new SettingsPanel();
    panel.select(nameToSelect);
    JDialog dialog = new JDialog(FocusManager.getCurrentManager().getActiveWindow(), "Settings", JDialog.DEFAULT_MODALITY_TYPE);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (String name : new String[]{"OK", "Cancel", "Apply"}) {
      JButton button = new JButton(name);
      button.addActionListener(e -> {
        try {
          if (!name.equals("Cancel")) panel.apply();
          if (name.equals("Apply")) return;
          panel.dispose();
          dialog.dispose();
        }
        catch (ConfigurationException ex) {
          Messages.showErrorDialog(panel, ex.getMessage(), "Settings");
        }
      });
      buttons.add(button);
    }
    dialog.add(panel, BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
    dialog.setSize(900, 600);
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
  }

  /** The list of pages and the selected page; a page's component is created (and reset) when it is first selected. */
  public static class SettingsPanel extends JPanel {
    private final List<Object> myPages = new ArrayList<>(REGISTERED);
    private final List<String> myNames = new ArrayList<>();
    private final Map<Object, JComponent> myComponents = new IdentityHashMap<>();
    private final CardLayout myCards = new CardLayout();
    private final JPanel myPage = new JPanel(myCards);
    private final JList<String> myList;

    public SettingsPanel() {
      super(new BorderLayout());
      for (Object page : COLOR_PAGES.getExtensions()) myPages.add(page);
      for (Object page : myPages) {
        myNames.add(page instanceof ColorSettingsPage ? "Color Scheme: " + ((ColorSettingsPage)page).getDisplayName()
                                                      : ((SearchableConfigurable)page).getDisplayName());
      }
      myList = new JList<>(myNames.toArray(new String[0]));
      myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      myList.addListSelectionListener(e -> select(myList.getSelectedValue()));
      add(new JScrollPane(myList), BorderLayout.WEST);
      add(myPage, BorderLayout.CENTER);
    }

    /** Shows the page of that name (the first page when there is none) and returns its component. */
    public JComponent select(String name) {
      int index = Math.max(0, myNames.indexOf(name));
      if (myPages.isEmpty()) return null;
      Object page = myPages.get(index);
      JComponent component = myComponents.get(page);
      if (component == null) {
        component = page instanceof ColorSettingsPage ? new ColorPage((ColorSettingsPage)page) : ((SearchableConfigurable)page).createComponent();
        if (page instanceof SearchableConfigurable) ((SearchableConfigurable)page).reset();
        myComponents.put(page, component);
        myPage.add(new JScrollPane(component), myNames.get(index));
      }
      myCards.show(myPage, myNames.get(index));
      if (myList.getSelectedIndex() != index) myList.setSelectedIndex(index);
      return component;
    }

    public void apply() throws ConfigurationException {
      for (Map.Entry<Object, JComponent> e : myComponents.entrySet()) {
        Object page = e.getKey();
        if (page instanceof SearchableConfigurable && ((SearchableConfigurable)page).isModified()) ((SearchableConfigurable)page).apply();
        if (e.getValue() instanceof ColorPage) ((ColorPage)e.getValue()).apply();
      }
      ApplicationManager.getApplication().saveSettings();
    }

    public void dispose() {
      for (Object page : myComponents.keySet()) if (page instanceof SearchableConfigurable) ((SearchableConfigurable)page).disposeUIResources();
    }
  }

  /** A color page: its entries, and a chooser each for the selected entry's foreground, background and effect colors; Apply sets the changed entries in the global scheme. */
  private static class ColorPage extends JPanel {
    private static final String[] PARTS = {"Foreground", "Background", "Effect"};
    private final Map<TextAttributesKey, TextAttributes> myChanged = new IdentityHashMap<>();
    private final JList<AttributesDescriptor> myEntries;
    private final JColorChooser[] myChoosers = new JColorChooser[PARTS.length];
    private boolean myShowing;

    ColorPage(ColorSettingsPage page) {
      super(new BorderLayout());
      myEntries = new JList<>(page.getAttributeDescriptors());
      myEntries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      myEntries.setCellRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
          TextAttributes attributes = attributes(((AttributesDescriptor)value).getKey());
          Color color = color(attributes, 1) != null ? color(attributes, 1) : color(attributes, 2) != null ? color(attributes, 2) : color(attributes, 0);
          super.getListCellRendererComponent(list, ((AttributesDescriptor)value).getDisplayName() + (color == null ? " (not set)" : ""), index, selected, focused);
          if (color != null) {
            BufferedImage swatch = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = swatch.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 24, 12);
            setIcon(new javax.swing.ImageIcon(swatch));
          }
          return this;
        }
      });
      JTabbedPane tabs = new JTabbedPane();
      for (int i = 0; i < PARTS.length; i++) {
        int part = i;
        myChoosers[part] = new JColorChooser();
        myChoosers[part].getSelectionModel().addChangeListener(e -> {
          if (myShowing || myEntries.getSelectedValue() == null) return;
          TextAttributesKey key = myEntries.getSelectedValue().getKey();
          TextAttributes attributes = myChanged.computeIfAbsent(key, k -> {
            TextAttributes current = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(k);
            return current == null ? new TextAttributes(null, null, null, null, Font.PLAIN) : current.clone();
          });
          Color color = myChoosers[part].getColor();
          if (part == 0) attributes.setForegroundColor(color);
          else if (part == 1) attributes.setBackgroundColor(color);
          else attributes.setEffectColor(color);
          myEntries.repaint();
        });
        tabs.addTab(PARTS[part], myChoosers[part]);
      }
      myEntries.addListSelectionListener(e -> {
        if (myEntries.getSelectedValue() == null) return;
        myShowing = true;
        TextAttributes attributes = attributes(myEntries.getSelectedValue().getKey());
        // An unset color shows as white, and choosing any color sets it, so a color can't be
        // cleared on this page; the platform's page has a check box per color to leave it unset.
        for (int part = 0; part < PARTS.length; part++) myChoosers[part].setColor(color(attributes, part) == null ? Color.WHITE : color(attributes, part));
        myShowing = false;
      });
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      add(new JScrollPane(myEntries), BorderLayout.NORTH);
      add(tabs, BorderLayout.CENTER);
      myEntries.setSelectedIndex(0);
    }

    /** The entry's attributes as changed on this page, else as the global scheme has them. */
    private TextAttributes attributes(TextAttributesKey key) {
      return myChanged.containsKey(key) ? myChanged.get(key) : EditorColorsManager.getInstance().getGlobalScheme().getAttributes(key);
    }

    private static Color color(TextAttributes attributes, int part) {
      return attributes == null ? null : part == 0 ? attributes.getForegroundColor() : part == 1 ? attributes.getBackgroundColor() : attributes.getEffectColor();
    }

    void apply() {
      myChanged.forEach(EditorColorsManager.getInstance().getGlobalScheme()::setAttributes);
      myChanged.clear();
    }
  }
}
