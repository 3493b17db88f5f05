// Fixture of the review jobs' tests: the server serves a bare clone of the project's repository (so local commits can be unpushed).
package com.jetbrains.upsource.idea.reviews;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.PopupHandler;
import com.intellij.util.Consumer;
import com.intellij.vcs.log.VcsLogDataKeys;
import com.intellij.vcs.log.ui.VcsLogPanel;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceReviewsClient;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsPanel;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import com.jetbrains.upsource.idea.vcs.support.DvcsSupport;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import git4idea.GitUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;

/** Also used by the feed's tests. */
public final class ReviewsFixture {
  public static final Consumer<Throwable> FAIL = e -> { throw new AssertionError(e); };
  public final ServerFixture server;
  public final Project project;
  public final UpsourceConnector connector;
  /** What the host and the server print (notifications, messages, URLs for the browser...) while the fixture runs. */
  public final StringBuffer printed = new StringBuffer();
  private final PrintStream myOut = System.out;
  /** The hashes of the two commits, oldest first. */
  public final List<String> commits;

  public ReviewsFixture(Path root) throws Exception {
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        myOut.write(b);
        printed.append((char)b);
      }
    }, true));
    server = new ServerFixture(root);
    server.served = root.resolve("server.git").toFile();
    ServerFixture.git(root.toFile(), "clone", "-q", "--bare", server.repo.getPath(), server.served.getPath());
    ServerFixture.git(server.repo, "remote", "add", "origin", server.served.getPath());
    commits = List.of(ServerFixture.git(server.repo, "rev-list", "--reverse", "HEAD").split("\n"));
    try {
      project = server.startConnected(true);
      connector = ServerFixture.connector(project, true);
    }
    catch (Exception | AssertionError e) {
      stop();
      throw e;
    }
  }

  /** Runs git in the project's repository (outside the IDE) and lets the host see the new head, as its file watcher would. */
  public String git(String... args) throws Exception {
    String out = ServerFixture.git(server.repo, args);
    GitUtil.getRepositoryManager(project).getRepositoryForRootQuick(VcsCacheManager.getForAllRoots(project).keySet().iterator().next()).update();
    return out;
  }

  public String commit(String path, String text, String message) throws Exception {
    server.commit(path, text, message);
    return git("rev-parse", "HEAD").trim();
  }

  public UpsourceReviewsClient reviews() { return connector.getClient().getReviewsClient(); }

  public String create(String title, String... revisionIds) {
    return reviews().createReviewInUpsource("demo", title, List.of(revisionIds), FAIL).getReviewId();
  }

  public ReviewDescriptor details(String reviewId) { return reviews().loadReviewDetails("demo", reviewId, FAIL); }

  /** The name the server gives a user id. */
  public String name(String userId) { return connector.getClient().loadUserInfos(List.of(userId), FAIL).get(userId).getName(); }

  public ToolWindow reviewsWindow() throws Exception {
    return onEdt(() -> {
      ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Reviews");
      window.activate(null);
      return window;
    });
  }

  /** The first component of the type in the tree. */
  public static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c)) return type.cast(c);
    if (c instanceof Container) {
      for (Component child : ((Container)c).getComponents()) {
        T found = find(child, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** All components of the type in the tree. */
  public static <T> List<T> findAll(Component c, Class<T> type) {
    List<T> result = new ArrayList<>();
    if (type.isInstance(c)) result.add(type.cast(c));
    if (c instanceof Container) for (Component child : ((Container)c).getComponents()) result.addAll(findAll(child, type));
    return result;
  }

  /** The items of the component's context menu (as the host fills it when it opens; call on the event dispatch thread). */
  public static Map<String, JMenuItem> popup(JComponent component) throws ReflectiveOperationException {
    Field group = PopupHandler.class.getDeclaredField("myGroup");
    group.setAccessible(true);
    JPopupMenu menu = new JPopupMenu();
    for (Object listener : component.getMouseListeners()) {
      if (listener instanceof PopupHandler) {
        ActionPopupMenu.fill(menu, (ActionGroup)group.get(listener), "unknown", DataManager.getInstance().getDataContext(component));
      }
    }
    Map<String, JMenuItem> items = new LinkedHashMap<>();
    for (Component c : menu.getComponents()) if (c instanceof JMenuItem) items.put(((JMenuItem)c).getText(), (JMenuItem)c);
    return items;
  }

  /** The VCS log's table, once it lists the commits. */
  public JTable log(int commits) throws Exception {
    JTable table = onEdt(() -> {
      ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Version Control");
      window.activate(null);
      return ((VcsLogPanel)window.getContentManager().findContent("Log").getComponent()).getTable();
    });
    waitUntil("the log lists " + commits + " commits", () -> table.getRowCount() == commits);
    return table;
  }

  /** Chooses the commits in the log (call on the event dispatch thread) and returns them as the log's actions see them. */
  public static List<VcsRevisionFullInfo> select(JTable log, String... hashes) {
    log.clearSelection();
    for (int row = 0; row < log.getRowCount(); row++) {
      for (String hash : hashes) if (hash.startsWith((String)log.getValueAt(row, 0))) log.addRowSelectionInterval(row, row);
    }
    return DvcsSupport.toFullRevisionInfos(VcsLogDataKeys.VCS_LOG.getData(DataManager.getInstance().getDataContext(log)).getSelectedDetails());
  }

  /** The reviews listed (closed ones marked), once the panel's list holds them. */
  public static List<String> listed(UpsourceReviewsPanel panel) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < panel.getListComponent().getModel().getSize(); i++) {
      Object element = panel.getListComponent().getModel().getElementAt(i);
      if (element instanceof ReviewAndParticipants) {
        Review review = ((ReviewAndParticipants)element).getReview();
        result.add(review.getId() + (review.isClosed() ? " closed" : ""));
      }
    }
    return result;
  }

  public static void search(UpsourceReviewsPanel panel, String query, String... expected) throws Exception {
    onEdt(() -> {
      panel.setSearchQuery(query);
      panel.requestReloadingReviews(false, true);
      return null;
    });
    waitUntil(query + " finds " + List.of(expected), () -> listed(panel).equals(List.of(expected)));
  }

  /** The list panel of the Reviews tool window. */
  public UpsourceReviewsPanel reviewsPanel() throws Exception {
    ToolWindow window = reviewsWindow();
    return onEdt(() -> ((UpsourceReviewToolWindowPanel)window.getContentManager().getContents()[0].getComponent()).getUpsourceReviewsPanel());
  }

  /** Opens the review's details tab as its link in a notification does. */
  public ReviewDetailsPanel open(String reviewId) throws Exception {
    CompletableFuture<ReviewDetailsPanel> panel = new CompletableFuture<>();
    onEdt(() -> {
      ReviewUtil.loadReviewAndShowDetails(project, "demo", reviewId, true, panel::complete);
      return null;
    });
    return panel.get(10, TimeUnit.SECONDS);
  }

  public void waitForPrinted(String text) throws Exception {
    waitUntil("the host prints " + text, () -> printed.indexOf(text) >= 0);
  }

  /** Makes the change (on the event dispatch thread) until its server event has done what is waited for: views subscribe in the background. */
  public static void untilSeen(String what, Callable<?> change, BooleanSupplier seen) throws Exception {
    for (int i = 0; i < 20 && !onEdt(seen::getAsBoolean); i++) {
      onEdt(change);
      for (int j = 0; j < 25 && !onEdt(seen::getAsBoolean); j++) Thread.sleep(20);
    }
    waitUntil(what, seen);
  }

  public void stop() throws Exception {
    System.setOut(myOut);
    server.stop();
  }
}
