// Stand-in for the IDE host's runtime: the project's frame (menu bar, editor tabs, tool windows, status bar, notifications).
package standin.host;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.actions.AnnotateAction;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerAdapter;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.toolWindow.ToolWindowPane;
import com.intellij.ui.content.ContentFactory;
import com.intellij.vcs.log.impl.VcsProjectLog;
import com.intellij.vcs.log.ui.VcsLogPanel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The frame's content; headless it is built but never put in a window. */
public class HostFrame extends JPanel implements IdeFrame, DataProvider {
  private final Project myProject;
  private final Map<String, String> myNotificationGroups;
  private final MyStatusBar myStatusBar = new MyStatusBar();
  private final JMenuBar myMenuBar = new JMenuBar();
  private final JPanel myMain = new JPanel(new BorderLayout());
  private final Box myNotifications = Box.createVerticalBox();
  private final Map<ToolWindow, JToggleButton> myButtons = new LinkedHashMap<>();
  private final Map<String, JPanel> myStrips = new LinkedHashMap<>();
  private List<ToolWindow> myShown;
  private final Timer myTimer = new Timer(1000, e -> updateMenuBar());
  private MyWindow myWindow;

  public HostFrame(Project project, Descriptor descriptor, boolean headless) {
    super(new BorderLayout());
    myProject = project;
    myNotificationGroups = descriptor.myNotificationGroups;
    myStatusBar.add(new JLabel(project.getBasePath()));
    ToolWindowPane pane = new ToolWindowPane() {
      @Override
      public void doLayout() {
        myMain.setBounds(0, 0, getWidth(), getHeight());
        Dimension size = myNotifications.getPreferredSize();
        myNotifications.setBounds(getWidth() - size.width - 8, getHeight() - size.height - 8, size.width, size.height);
      }
    };
    pane.add(myMain, JLayeredPane.DEFAULT_LAYER);
    pane.add(myNotifications, JLayeredPane.PALETTE_LAYER);
    for (String anchor : new String[]{"left", "right", "bottom"}) {
      JPanel strip = new JPanel();
      strip.setLayout(new BoxLayout(strip, anchor.equals("bottom") ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
      myStrips.put(anchor, strip);
    }
    JPanel south = new JPanel(new BorderLayout());
    south.add(myStrips.get("bottom"), BorderLayout.NORTH);
    south.add(myStatusBar, BorderLayout.SOUTH);
    add(myStrips.get("left"), BorderLayout.WEST);
    add(pane, BorderLayout.CENTER);
    add(myStrips.get("right"), BorderLayout.EAST);
    add(south, BorderLayout.SOUTH);

    ToolWindowManagerEx manager = (ToolWindowManagerEx)ToolWindowManager.getInstance(project);
    manager.addToolWindowManagerListener(new ToolWindowManagerAdapter() {
      @Override
      public void toolWindowRegistered(String id) { addToolWindow(manager.getToolWindow(id)); }

      @Override
      public void stateChanged() { refresh(); }
    });
    manager.registerToolWindow("Project", "left", (p, toolWindow) -> toolWindow.getContentManager().addContent(
      ContentFactory.SERVICE.getInstance().createContent(new JScrollPane(new ProjectTree()), "", false)), project);
    for (String[] w : descriptor.myToolWindows) {
      manager.registerToolWindow(w[0], w[2].isEmpty() ? "left" : w[2], (ToolWindowFactory)Descriptor.create(w[1], null), project);
    }

    if (VcsProjectLog.getInstance(project).getLogManager() != null) {
      manager.registerToolWindow("Version Control", "bottom", (p, toolWindow) -> toolWindow.getContentManager().addContent(
        ContentFactory.SERVICE.getInstance().createContent(new VcsLogPanel(p, toolWindow), "Log", false)), project);
    }

    Notifications listener = n -> SwingUtilities.invokeLater(() -> show(n));
    project.getMessageBus().connect(project).subscribe(Notifications.TOPIC, listener);
    ApplicationManager.getApplication().getMessageBus().connect(project).subscribe(Notifications.TOPIC, listener);

    ActionManager actions = ActionManager.getInstance();
    AnAction commit = new AnAction("Commit...") {
      @Override
      public void actionPerformed(AnActionEvent e) { new CommitChangeListDialog(myProject).show(); }
    };
    DefaultActionGroup vcs = new DefaultActionGroup(commit);
    vcs.getTemplatePresentation().setText("VCS");
    vcs.setPopup(true);
    actions.registerAction("CheckinProject", commit);
    actions.registerAction("Annotate", new AnnotateAction());
    ((DefaultActionGroup)actions.getAction("MainMenu")).add(vcs);
    ((DefaultActionGroup)actions.getAction("EditorPopupMenu")).add(actions.getAction("Annotate"));
    ActionGroup mainMenu = (ActionGroup)ActionManager.getInstance().getAction("MainMenu");
    // The top-level menus are made once, from MainMenu's children at this point, so a group added
    // to MainMenu later gets no menu, unlike the IDE's menu bar; the items within a menu are
    // rebuilt each time it opens.
    for (AnAction action : mainMenu.getChildren(null)) {
      if (!(action instanceof ActionGroup)) continue;
      JMenu menu = new JMenu(action.getTemplatePresentation().getText());
      menu.addMenuListener(new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
          menu.removeAll();
          ActionPopupMenu.fill(menu, (ActionGroup)action, "MainMenu", dataContext());
        }

        @Override
        public void menuDeselected(MenuEvent e) { }

        @Override
        public void menuCanceled(MenuEvent e) { }
      });
      menu.putClientProperty(AnAction.class, action);
      myMenuBar.add(menu);
    }
    if (headless) return;
    myTimer.start();
    updateMenuBar();
    myWindow = new MyWindow();
  }

  @Override
  public StatusBar getStatusBar() { return myStatusBar; }

  @Override
  public Object getData(String dataId) { return CommonDataKeys.PROJECT.is(dataId) ? myProject : null; }

  /** The data context of the focused component in the frame, or of the frame. */
  public DataContext dataContext() {
    java.awt.Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return DataManager.getInstance().getDataContext(owner != null && SwingUtilities.isDescendingFrom(owner, this) ? owner : this);
  }

  public void dispose() {
    myTimer.stop();
    if (myWindow != null) myWindow.dispose();
  }

  /** A top-level menu shows while its group is visible and has children. */
  private void updateMenuBar() {
    for (java.awt.Component c : myMenuBar.getComponents()) {
      ActionGroup group = (ActionGroup)((JMenu)c).getClientProperty(AnAction.class);
      Presentation presentation = group.getTemplatePresentation().clone();
      group.update(new AnActionEvent(null, dataContext(), "MainMenu", presentation, ActionManager.getInstance(), 0));
      c.setVisible(presentation.isVisible() && group.getChildren(null).length > 0);
    }
  }

  /** Adds the tool window's button, in place of the button of a window registered before with its id. */
  private void addToolWindow(ToolWindow toolWindow) {
    myButtons.keySet().removeIf(old -> {
      if (!old.getId().equals(toolWindow.getId())) return false;
      myStrips.get(old.getAnchor()).remove(myButtons.get(old));
      return true;
    });
    JToggleButton button = new JToggleButton(toolWindow.getId());
    button.addActionListener(e -> {
      if (toolWindow.isVisible()) toolWindow.hide(null);
      else {
        for (ToolWindow other : myButtons.keySet()) if (other != toolWindow && other.isVisible() && other.getAnchor().equals(toolWindow.getAnchor())) other.hide(null);
        toolWindow.activate(null);
      }
    });
    myButtons.put(toolWindow, button);
    myStrips.get(toolWindow.getAnchor()).add(button);
    refresh();
  }

  /** Shows a button for each available tool window and lays out the editor tabs with the shown tool windows. */
  private void refresh() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::refresh);
      return;
    }
    List<ToolWindow> shown = new ArrayList<>();
    myButtons.forEach((toolWindow, button) -> {
      button.setVisible(toolWindow.isAvailable());
      button.setSelected(toolWindow.isVisible());
      if (toolWindow.isVisible()) shown.add(toolWindow);
    });
    if (shown.equals(myShown)) return;
    myShown = shown;
    JComponent center = FileEditorManager.getInstance(myProject).getComponent();
    for (String anchor : new String[]{"right", "left", "bottom"}) {
      for (ToolWindow w : shown) {
        if (!w.getAnchor().equals(anchor)) continue;
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel() {
          @Override
          public String getText() { return " " + w.getTitle(); }
        }, BorderLayout.NORTH);
        panel.add(w.getComponent(), BorderLayout.CENTER);
        JSplitPane split = anchor.equals("bottom") ? new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, panel)
                                                   : anchor.equals("left") ? new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel, center)
                                                                           : new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, center, panel);
        split.setResizeWeight(anchor.equals("left") ? 0.25 : 0.7);
        center = split;
      }
    }
    myMain.removeAll();
    myMain.add(center);
    myMain.revalidate();
    myMain.repaint();
  }

  private void show(Notification n) {
    // A NONE group shows no balloon, as in the IDE, but the notification is then dropped, where
    // the IDE still lists it in its notification log.
    if ("NONE".equals(myNotificationGroups.get(n.getGroupId()))) return;
    JPanel balloon = new JPanel(new BorderLayout());
    Color color = n.getType() == NotificationType.ERROR ? Color.RED : n.getType() == NotificationType.WARNING ? Color.ORANGE : Color.GRAY;
    balloon.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0), BorderFactory.createLineBorder(color)));
    JEditorPane text = new JEditorPane("text/html", "<html><b>" + n.getTitle() + "</b><br>" + n.getContent() + "</html>");
    text.setEditable(false);
    text.setFocusable(false);
    text.setSize(new Dimension(340, Short.MAX_VALUE));
    text.setPreferredSize(new Dimension(340, text.getPreferredSize().height));
    text.addHyperlinkListener(e -> {
      if (n.getListener() != null) n.getListener().hyperlinkUpdate(n, e);
      else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) com.intellij.ide.BrowserUtil.open(e.getURL().toString());
    });
    JButton close = new JButton("\u00d7");
    close.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    close.addActionListener(e -> n.expire());
    balloon.add(text, BorderLayout.CENTER);
    balloon.add(close, BorderLayout.EAST);
    n.whenExpired(() -> SwingUtilities.invokeLater(() -> {
      myNotifications.remove(balloon);
      myNotifications.getParent().doLayout();
      myNotifications.getParent().repaint();
    }));
    // Every balloon stays until it is closed or expired; in the IDE a BALLOON group's balloons
    // hide by themselves after a while, and only STICKY_BALLOON ones stay.
    myNotifications.add(balloon);
    myNotifications.getParent().doLayout();
    myNotifications.revalidate();
  }

  private class MyStatusBar extends JPanel implements StatusBar {
    private final Map<String, StatusBarWidget> myWidgets = new LinkedHashMap<>();

    MyStatusBar() {
      super(new FlowLayout(FlowLayout.RIGHT, 4, 2));
      setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
    }

    @Override
    public void addWidget(StatusBarWidget widget, String anchor, Disposable parentDisposable) {
      // The anchor argument is ignored and widgets are appended in call order, where the IDE
      // places them by anchor; a widget that is not a CustomStatusBarWidget gets no component
      // here, so its text or icon presentation never shows.
      myWidgets.put(widget.ID(), widget);
      if (widget instanceof CustomStatusBarWidget) add(((CustomStatusBarWidget)widget).getComponent());
      widget.install(this);
      revalidate();
      Disposer.register(parentDisposable, () -> {
        myWidgets.remove(widget.ID());
        if (widget instanceof CustomStatusBarWidget) remove(((CustomStatusBarWidget)widget).getComponent());
        Disposer.dispose(widget);
      });
    }

    @Override
    public StatusBarWidget getWidget(String id) { return myWidgets.get(id); }

    @Override
    public JComponent getComponent() { return this; }
  }

  /** The project folder as a tree: a double click opens a file, the popup menu is ProjectViewPopupMenu. */
  private class ProjectTree extends JTree implements DataProvider {
    ProjectTree() {
      super(new TreeModel() {
        private final File myRoot = new File(myProject.getBasePath());
        private final Map<Object, File[]> myChildren = new java.util.HashMap<>();

        private File[] list(Object dir) {
          // Each folder's listing is cached on first use and never dropped, and listeners are not
          // kept, so files made or deleted later never show; the IDE's project view follows file
          // changes.
          return myChildren.computeIfAbsent(dir, d -> {
            File[] files = ((File)d).listFiles(f -> !f.getName().equals(".git"));
            if (files == null) return new File[0];
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
            return files;
          });
        }

        @Override
        public Object getRoot() { return myRoot; }

        @Override
        public Object getChild(Object parent, int index) { return list(parent)[index]; }

        @Override
        public int getChildCount(Object parent) { return list(parent).length; }

        @Override
        public boolean isLeaf(Object node) { return !((File)node).isDirectory(); }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) { }

        @Override
        public int getIndexOfChild(Object parent, Object child) { return Arrays.asList(list(parent)).indexOf(child); }

        @Override
        public void addTreeModelListener(TreeModelListener l) { }

        @Override
        public void removeTreeModelListener(TreeModelListener l) { }
      });
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          TreePath path = getPathForLocation(e.getX(), e.getY());
          if (path != null) setSelectionPath(path);
          if (e.isPopupTrigger()) popup(e);
          else if (e.getClickCount() == 2 && path != null && ((File)path.getLastPathComponent()).isFile()) {
            new OpenFileDescriptor(myProject, LocalFileSystem.getInstance().findFileByPath(path.getLastPathComponent().toString()), 0).navigate(true);
          }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          if (e.isPopupTrigger()) popup(e);
        }
      });
    }

    private void popup(MouseEvent e) {
      ActionManager manager = ActionManager.getInstance();
      manager.createActionPopupMenu("ProjectViewPopup", (ActionGroup)manager.getAction("ProjectViewPopupMenu")).getComponent().show(this, e.getX(), e.getY());
    }

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      return value instanceof File ? ((File)value).getName() : Objects.toString(value);
    }

    @Override
    public Object getData(String dataId) {
      TreePath path = getSelectionPath();
      return path != null && CommonDataKeys.VIRTUAL_FILE.is(dataId) ? LocalFileSystem.getInstance().findFileByPath(path.getLastPathComponent().toString()) : null;
    }
  }

  private class MyWindow extends JFrame implements IdeFrame {
    MyWindow() {
      super(new File(myProject.getBasePath()).getName() + " - IDE host stand-in");
      setJMenuBar(myMenuBar);
      setContentPane(HostFrame.this);
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) { Launcher.exit(); }
      });
      setSize(1280, 800);
      setLocationRelativeTo(null);
      setVisible(true);
    }

    @Override
    public StatusBar getStatusBar() { return myStatusBar; }
  }
}
