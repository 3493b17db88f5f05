// Stand-in for the IDE host's runtime: reads the plug-in's META-INF/plugin.xml and registers what it declares.
package standin.host;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.unscramble.AnalyzeStacktraceUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** The plug-in's descriptor: its id and version, services, components, extensions, actions, configurables, tool windows and notification groups. */
public class Descriptor implements IdeaPluginDescriptor {
  private static final ClassLoader LOADER = Descriptor.class.getClassLoader();
  private final Element myRoot;
  private final String myId;
  private final PluginId myPluginId;
  private final Map<String, Class<?>> myPoints = new LinkedHashMap<>();
  /** Tool windows as {id, factory class, anchor}. */
  final List<String[]> myToolWindows = new ArrayList<>();
  /** Notification group id to its display type. */
  final Map<String, String> myNotificationGroups = new LinkedHashMap<>();

  public Descriptor() throws Exception {
    myRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(LOADER.getResource("META-INF/plugin.xml").toString())
      .getDocumentElement();
    myId = text(myRoot, "id");
    myPluginId = new PluginId(myId);
  }

  @Override
  public PluginId getPluginId() { return myPluginId; }

  @Override
  public String getVersion() { return text(myRoot, "version"); }

  /**
   * Always true here; in the IDE a plug-in the user has disabled reports false.
   */
  @Override
  public boolean isEnabled() { return true; }

  /** Registers the application's part: services, extensions, actions, application configurables and components. */
  public void startApplication(Application application) throws Exception {
    for (Element point : elements(myRoot, "extensionPoints", "extensionPoint")) {
      myPoints.put(myId + "." + point.getAttribute("name"), Class.forName(point.getAttribute("interface"), false, LOADER));
    }
    for (Element extensions : elements(myRoot, "extensions")) {
      String ns = extensions.getAttribute("defaultExtensionNs");
      for (Element e : children(extensions)) {
        switch (e.getTagName()) {
          case "applicationService" -> registerService(application, e);
          case "projectService", "projectConfigurable" -> { }
          case "applicationConfigurable" -> ShowSettingsUtil.REGISTERED.add((SearchableConfigurable)create(e.getAttribute("instance"), null));
          case "toolWindow" -> myToolWindows.add(new String[]{e.getAttribute("id"), e.getAttribute("factoryClass"), e.getAttribute("anchor")});
          case "notificationGroup" -> myNotificationGroups.put(e.getAttribute("id"), e.getAttribute("displayType"));
          default -> registerExtension(ns + "." + e.getTagName(), e.getAttribute("implementation"));
        }
      }
    }
    registerHostActions(ActionManager.getInstance());
    for (Element actions : elements(myRoot, "actions")) registerActions(actions, null);
    for (Object customizer : ExtensionPointName.create("com.intellij.actionConfigurationCustomizer").getExtensions()) {
      ((ActionConfigurationCustomizer)customizer).customize(ActionManager.getInstance());
    }
    for (Element c : elements(myRoot, "application-components", "component")) {
      Object component = application.getComponent(Class.forName(text(c, "implementation-class"), true, LOADER));
      if (component instanceof ApplicationComponent) ((ApplicationComponent)component).initComponent();
    }
  }

  /** Registers the project's services and configurables and creates its components. */
  public void openProject(Project project) throws Exception {
    for (Element extensions : elements(myRoot, "extensions")) {
      for (Element e : children(extensions)) {
        if (e.getTagName().equals("projectService")) registerService(project, e);
        if (e.getTagName().equals("projectConfigurable")) ShowSettingsUtil.REGISTERED.add((SearchableConfigurable)create(e.getAttribute("instance"), project));
      }
    }
    for (Element c : elements(myRoot, "project-components", "component")) {
      Object component = project.getComponent(Class.forName(text(c, "implementation-class"), true, LOADER));
      // Only initComponent is called; the IDE also calls projectOpened on project components once
      // the project is open.
      if (component instanceof AbstractProjectComponent) ((AbstractProjectComponent)component).initComponent();
    }
  }

  /** Calls the application components' disposeComponent. */
  public void stopApplication(Application application) throws Exception {
    for (Element c : elements(myRoot, "application-components", "component")) {
      Object component = application.getComponent(Class.forName(text(c, "implementation-class"), true, LOADER));
      if (component instanceof ApplicationComponent) ((ApplicationComponent)component).disposeComponent();
    }
  }

  private static void registerService(ComponentManager manager, Element e) {
    String implementation = e.getAttribute("serviceImplementation");
    manager.registerService(e.hasAttribute("serviceInterface") ? e.getAttribute("serviceInterface") : implementation, implementation);
  }

  /** An extension's point type is the declared interface of the plug-in's own points, or the supertype the tag is named after. */
  private void registerExtension(String point, String className) throws Exception {
    Class<?> aClass = Class.forName(className, false, LOADER);
    // Unlike the IDE, which knows each point's declared type, a point not declared by this plug-in
    // gets its type by name: for point com.intellij.restService, supertype walks the class's
    // superclasses and interfaces for one whose simple name equals restService ignoring case,
    // finding RestService; with no match the class itself is used.
    Class<?> area = myPoints.getOrDefault(point, supertype(aClass, point.substring(point.lastIndexOf('.') + 1)));
    Supplier<Object> supplier = () -> create(className, null);
    ExtensionPointName.registerExtension(point, area == null ? aClass : area, supplier);
  }

  private static Class<?> supertype(Class<?> aClass, String name) {
    if (aClass == null || aClass.getSimpleName().equalsIgnoreCase(name)) return aClass;
    Class<?> found = supertype(aClass.getSuperclass(), name);
    for (Class<?> i : aClass.getInterfaces()) if (found == null) found = supertype(i, name);
    return found;
  }

  /** Creates an instance with a constructor taking the argument, or else with the no-argument one. */
  static Object create(String className, Object argument) {
    try {
      Class<?> aClass = Class.forName(className, true, LOADER);
      for (Constructor<?> c : aClass.getDeclaredConstructors()) {
        if (argument != null && c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(argument)) {
          c.setAccessible(true);
          return c.newInstance(argument);
        }
      }
      Constructor<?> c = aClass.getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException("Cannot create " + className, e);
    }
  }

  private void registerActions(Element parent, DefaultActionGroup group) {
    ActionManager manager = ActionManager.getInstance();
    for (Element e : children(parent)) {
      AnAction action;
      switch (e.getTagName()) {
        case "action" -> action = (AnAction)create(e.getAttribute("class"), null);
        case "group" -> {
          action = e.hasAttribute("class") ? (AnAction)create(e.getAttribute("class"), null) : new DefaultActionGroup();
          ((ActionGroup)action).setPopup(Boolean.parseBoolean(e.getAttribute("popup")));
          registerActions(e, (DefaultActionGroup)action);
        }
        case "separator" -> action = new Separator();
        case "reference" -> action = manager.getAction(e.getAttribute("ref"));
        default -> {
          continue;
        }
      }
      // Only these attributes are read; the IDE also binds the keyboard-shortcut children of an
      // action, which this host never reads.
      if (e.hasAttribute("text")) action.getTemplatePresentation().setText(e.getAttribute("text"));
      if (e.hasAttribute("description")) action.getTemplatePresentation().setDescription(e.getAttribute("description"));
      if (e.hasAttribute("id")) manager.registerAction(e.getAttribute("id"), action);
      if (group != null) group.add(action);
      // Always appended at the end: the anchor and relative-to-action attributes that the IDE
      // honours are ignored.
      for (Element add : elements(e, "add-to-group")) ((DefaultActionGroup)manager.getAction(add.getAttribute("group-id"))).add(action);
    }
  }

  /** The host's own menus, popup groups and the platform actions the plug-in fetches by id. */
  private static void registerHostActions(ActionManager manager) {
    AnAction settings = new AnAction("Settings...") {
      @Override
      public void actionPerformed(AnActionEvent e) { ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), (String)null); }
    };
    AnAction exit = new AnAction("Exit") {
      @Override
      public void actionPerformed(AnActionEvent e) { Launcher.exit(); }
    };
    DefaultActionGroup file = new DefaultActionGroup(settings, new Separator(), exit);
    DefaultActionGroup analyze = new DefaultActionGroup(new AnAction("Analyze Stack Trace...") {
      @Override
      public void actionPerformed(AnActionEvent e) { AnalyzeStacktraceUtil.analyze(e.getProject()); }
    });
    file.getTemplatePresentation().setText("File");
    analyze.getTemplatePresentation().setText("Analyze");
    file.setPopup(true);
    analyze.setPopup(true);
    AnAction copy = new AnAction("Copy") {
      @Override
      public void update(AnActionEvent e) {
        CopyProvider provider = e.getData(PlatformDataKeys.COPY_PROVIDER);
        e.getPresentation().setEnabled(provider != null ? provider.isCopyEnabled(e.getDataContext()) : focusedText() != null);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        CopyProvider provider = e.getData(PlatformDataKeys.COPY_PROVIDER);
        if (provider != null) provider.performCopy(e.getDataContext());
        else if (focusedText() != null) CopyPasteManager.getInstance().setContents(new StringSelection(focusedText().getSelectedText()));
      }
    };
    DefaultActionGroup edit = new DefaultActionGroup(copy);
    edit.getTemplatePresentation().setText("Edit");
    edit.setPopup(true);
    // Registered only for its ctrl SPACE shortcut; invoking it does nothing, whereas the IDE's
    // action starts code completion.
    AnAction completion = new AnAction("Code Completion") {
      @Override
      public void actionPerformed(AnActionEvent e) { }
    };
    completion.registerCustomShortcutSet(CustomShortcutSet.fromString("ctrl SPACE"), null);
    // Always runs git pull in the selected path or project folder and prints the output, whatever
    // VCS the root uses; the IDE's Update Project updates every VCS root with its own VCS.
    AnAction update = new AnAction("Update Project") {
      @Override
      public void update(AnActionEvent e) { e.getPresentation().setEnabled(e.getProject() != null); }

      @Override
      public void actionPerformed(AnActionEvent e) {
        FilePath root = e.getData(VcsDataKeys.FILE_PATH);
        String dir = root != null ? root.getPath() : e.getProject().getBasePath();
        ApplicationManager.getApplication().executeOnPooledThread(() -> gitPull(dir));
      }
    };
    // RepositoryChangesBrowserToolbar, ProjectViewPopupMenu and Vcs.Log.ContextMenu start empty
    // here, so they hold only what the plug-in adds, not the IDE's own actions.
    for (Object[] entry : new Object[][]{{"ShowSettings", settings}, {"Exit", exit}, {"AnalyzePlatformMenu", analyze}, {"$Copy", copy}, {"CodeCompletion", completion},
      {"UpdateFiles", update}, {"RepositoryChangesBrowserToolbar", new DefaultActionGroup()}, {"EditorPopupMenu", new DefaultActionGroup(copy, new GotoDeclarationAction())},
      {"ProjectViewPopupMenu", new DefaultActionGroup()}, {"Vcs.Log.ContextMenu", new DefaultActionGroup()},
      {"MainMenu", new DefaultActionGroup(file, edit, analyze)}}) {
      manager.registerAction((String)entry[0], (AnAction)entry[1]);
    }
  }

  private static JTextComponent focusedText() {
    Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return owner instanceof JTextComponent && ((JTextComponent)owner).getSelectedText() != null ? (JTextComponent)owner : null;
  }

  private static void gitPull(String dir) {
    System.out.println("Update Project: git pull in " + dir);
    try {
      Process process = new ProcessBuilder("git", "pull").directory(new java.io.File(dir)).redirectErrorStream(true).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        reader.lines().forEach(line -> System.out.println("  " + line));
      }
      System.out.println("Update Project: git exited with " + process.waitFor());
    }
    catch (Exception e) {
      System.out.println("Update Project: " + e);
    }
  }

  private static String text(Element parent, String tag) {
    List<Element> list = elements(parent, tag);
    return list.isEmpty() ? null : list.get(0).getTextContent().trim();
  }

  private static List<Element> elements(Element parent, String... path) {
    List<Element> result = new ArrayList<>(List.of(parent));
    for (String tag : path) {
      List<Element> next = new ArrayList<>();
      for (Element e : result) for (Element child : children(e)) if (child.getTagName().equals(tag)) next.add(child);
      result = next;
    }
    return result;
  }

  private static List<Element> children(Element parent) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) result.add((Element)n);
    return result;
  }
}
