// Stand-in for the IDE host's runtime: starts the plug-in of the classpath's META-INF/plugin.xml on a project folder.
package standin.host;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * {@code Launcher <project folder> [--open <file>[:<line>]] [--action <action id>] [--headless] [--exit-after <seconds>]}:
 * starts the application (settings in -Dhost.config), opens the folder in a frame (none when headless), then opens the
 * file and performs the action. A headless run without --exit-after ends when that is done; edited documents and settings are saved on exit.
 */
public class Launcher {
  private static final Logger LOG = Logger.getInstance("#standin.host");
  private static Descriptor ourDescriptor;
  private static Project ourProject;
  private static HostFrame ourFrame;

  public static void main(String[] args) throws Exception {
    String folder = null, open = null, action = null;
    boolean headless = false;
    int exitAfter = -1;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--open" -> open = args[++i];
        case "--action" -> action = args[++i];
        case "--headless" -> headless = true;
        case "--exit-after" -> exitAfter = Integer.parseInt(args[++i]);
        default -> folder = args[i];
      }
    }
    if (folder == null) {
      System.out.println("Usage: Launcher <project folder> [--open <file>[:<line>]] [--action <action id>] [--headless] [--exit-after <seconds>]");
      return;
    }
    if (headless) System.setProperty("java.awt.headless", "true");
    Project project = start(new File(folder), GraphicsEnvironment.isHeadless());
    String file = open, id = action;
    if (file != null) onEdt(() -> openFile(project, file));
    if (id != null) onEdt(() -> performAction(id));
    if (exitAfter >= 0) Thread.sleep(exitAfter * 1000L);
    if (exitAfter >= 0 || GraphicsEnvironment.isHeadless()) onEdt(Launcher::exit);
  }

  /** Starts the application and opens the project folder: its state lives in the folder's .idea. */
  public static synchronized Project start(File folder, boolean headless) throws Exception {
    File dir = folder.getCanonicalFile();
    if (!dir.isDirectory()) throw new IllegalArgumentException("No such folder: " + folder);
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> LOG.error(String.valueOf(e), e));
    Application application = new Application();
    ApplicationManager.setApplication(application);
    application.setStateStore(new StateStore(new File(PathManager.getConfigPath(), "options"), "application"));
    ShowSettingsUtil.REGISTERED.clear();
    Descriptor descriptor = new Descriptor();
    Project project = new Project(dir.getPath());
    project.setStateStore(new StateStore(new File(dir, ".idea"), "project"));
    onEdt(() -> {
      descriptor.startApplication(application);
      descriptor.openProject(project);
      ProjectManager.getInstance().openProject(project);
      ourFrame = new HostFrame(project, descriptor, headless);
      WindowManager.getInstance().setIdeFrame(project, ourFrame);
    });
    ourDescriptor = descriptor;
    ourProject = project;
    System.out.println("Opened " + dir);
    BuiltInServer.start();
    return project;
  }

  /** Saves the edited documents and the settings, closes the project and disposes the application (a bare one takes its place); false when the project refuses to close. */
  public static synchronized boolean stop() throws Exception {
    if (ourProject == null) return true;
    boolean[] closed = new boolean[1];
    onEdt(() -> {
      Application application = ApplicationManager.getApplication();
      FileDocumentManager.getInstance().saveAllDocuments();
      application.saveSettings();
      if (!ProjectManager.getInstance().closeProject(ourProject)) return;
      closed[0] = true;
      ourFrame.dispose();
      WindowManager.getInstance().setIdeFrame(ourProject, null);
      ShowSettingsUtil.REGISTERED.clear();
      ourDescriptor.stopApplication(application);
      Disposer.dispose(application);
      ApplicationManager.setApplication(new Application());
    });
    if (closed[0]) {
      ourProject = null;
      BuiltInServer.stop();
    }
    return closed[0];
  }

  public static void exit() {
    try {
      if (!stop()) return;
    }
    catch (Exception e) {
      LOG.error("Cannot stop", e);
    }
    System.exit(0);
  }

  /** Opens {@code path[:line]}, relative to the project folder unless absolute. */
  public static void openFile(Project project, String spec) {
    int colon = spec.lastIndexOf(':');
    boolean hasLine = colon > 0 && spec.substring(colon + 1).matches("\\d+");
    String path = hasLine ? spec.substring(0, colon) : spec;
    File file = new File(path).isAbsolute() ? new File(path) : new File(project.getBasePath(), path);
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.getPath());
    if (virtualFile == null) {
      System.out.println("No such file: " + file);
      return;
    }
    System.out.println("Open " + virtualFile.getPath() + (hasLine ? ":" + spec.substring(colon + 1) : ""));
    new OpenFileDescriptor(project, virtualFile, hasLine ? Integer.parseInt(spec.substring(colon + 1)) - 1 : 0, 0).navigate(true);
  }

  /** Performs a registered action in the selected editor's context (or the frame's), as from the main menu. */
  public static boolean performAction(String id) {
    AnAction action = ActionManager.getInstance().getAction(id);
    Editor editor = FileEditorManager.getInstance(ourProject).getSelectedTextEditor();
    Presentation presentation = action == null ? null : action.getTemplatePresentation().clone();
    AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(editor != null ? editor.getContentComponent() : ourFrame),
                                            "MainMenu", presentation, ActionManager.getInstance(), 0);
    if (action != null) action.update(event);
    if (action == null || !presentation.isEnabledAndVisible()) {
      System.out.println("Action " + id + (action == null ? " is not registered" : " is not available here"));
      return false;
    }
    System.out.println("Action: " + id);
    action.actionPerformed(event);
    return true;
  }

  private interface Step {
    void run() throws Exception;
  }

  private static void onEdt(Step step) throws Exception {
    Exception[] failure = new Exception[1];
    Runnable runnable = () -> {
      try {
        step.run();
      }
      catch (Exception e) {
        failure[0] = e;
      }
    };
    if (SwingUtilities.isEventDispatchThread()) runnable.run(); else SwingUtilities.invokeAndWait(runnable);
    if (failure[0] != null) throw failure[0];
  }
}
