/*
 * Static helpers for the Upsource integration: notifications and error-message shaping, a
 * relative-age formatter for timestamps, several ways to run a SimpleTask in the background and
 * then apply its results on the dispatch thread, thread-scheduling wrappers, HTTP redirect
 * resolution, Swing tree traversal and scrolling, and small IDE lookups. Most scheduling helpers
 * check isUnitTestMode and then run the work inline instead of posting it, so tests run
 * synchronously. All runUnderProgress overloads end in one method that calls task.run off the
 * dispatch thread, or inside a modal dialog, and then task.applyResults on the dispatch thread,
 * with both calls guarded by one lock. A single application-level Alarm backs invokeAfterDelay and
 * cancelInvocation.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.diff.comparison.ByWord;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.DiffFragment;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.util.Alarm;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.FixedFuture;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.UpsourceApplicationPoolExecutor;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.HttpSupportProvider;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Util {
  private static final Logger LOG = Logger.getInstance(Util.class);

  public final static String UPSOURCE_INTEGRATION_TITLE = "Upsource Integration";
  public final static String UPSOURCE_REQUEST_ERROR_TITLE = "Upsource Request Error";
  public final static String UPSOURCE_EXTERNAL_COMMAND = "Upsource External Command";
  public final static String IO_ERROR_TITLE = "I/O Error";
  public final static String VCS_ERROR = "VCS Error";

  /**
   * Millisecond lengths used by getPresentableDate; DAY_INTERVAL works out to 86,400,000.
   */
  private static final int SECOND_INTERVAL = 1000;
  private static final int MINUTE_INTERVAL = 60 * SECOND_INTERVAL;
  private static final int HOUR_INTERVAL = 60 * MINUTE_INTERVAL;
  private static final int DAY_INTERVAL = 24 * HOUR_INTERVAL;

  /**
   * Shared by invokeAfterDelay and cancelInvocation, so a runnable can only be cancelled here if
   * it was scheduled through invokeAfterDelay on this same Alarm.
   */
  private static final Alarm ourGlobalAlarm = new Alarm(ApplicationManager.getApplication());

  private Util() {
  }

  /**
   * Hyperlinks in the content are handled by treating each link's description as a URL. A
   * non-empty one is opened in the browser and the notification is expired. A null or empty
   * description does nothing, and the notification stays up.
   */
  public static void reportNotification(
    @Nullable final Project project,
    @NotNull final String title,
    @NotNull final String content,
    @NotNull final NotificationType aType
  ) {
    reportNotification(project, title, content, aType, new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
        final String url = e.getDescription();

        if (url != null && !url.isEmpty()) {
          BrowserUtil.open(url);

          notification.expire();
        }
      }
    });
  }

  /**
   * Every notification sent this way is grouped under the fixed display id "Upsource".
   */
  public static void reportNotification(
    @Nullable final Project project,
    @NotNull final String title,
    @NotNull final String content,
    @NotNull final NotificationType aType,
    @Nullable final NotificationListener notificationListener
  ) {
    reportNotification(project, "Upsource", title, content, aType, notificationListener);
  }

  public static void reportNotification(
    @Nullable final Project project,
    @NotNull final String groupDisplayId,
    @NotNull final String title,
    @NotNull final String content,
    @NotNull final NotificationType aType,
    @Nullable final NotificationListener notificationListener
  ) {
    Notifications.Bus.notify(new Notification(groupDisplayId, title, content, aType, notificationListener), project);
  }

  /**
   * The user sees only the shaped message from getErrorMessageForThrowable. The throwable itself
   * goes to the given logger at debug level, and nothing is logged when logger is null.
   */
  public static void reportErrorNotification(@Nullable final Project project, @NotNull final String title, @NotNull final Throwable e, @Nullable final Logger logger) {
    reportNotification(project, title, getErrorMessageForThrowable(e), NotificationType.ERROR);

    if (logger != null) {
      logger.debug(e);
    }
  }

  /**
   * MyException wrappers are peeled off by recursing into their cause. With no message, the result
   * is the simple class name. For plain Exception, Throwable or a class named UpsourceException,
   * the message stands alone. Otherwise the class name is prefixed, e.g. an IOException with
   * message "timeout" gives "IOException: timeout".
   */
  @NotNull
  public static String getErrorMessageForThrowable(@NotNull final Throwable e) {
    if (e instanceof HttpSupportProvider.MyException) {
      return getErrorMessageForThrowable(e.getCause());
    }

    final String m = extractErrorMessage(e);
    final Class<?> eClass = e.getClass();
    final String className = eClass.getSimpleName();

    return m == null || m.isEmpty()
           ? className
           : eClass == Exception.class || eClass == Throwable.class || ("UpsourceException".equals(className))
             ? m
             : className + ": " + m;
  }

  /**
   * Walks down the cause chain while each cause's message is contained in the current result, and
   * returns the innermost such message. E.g. outer "a: b: boom", cause "b: boom", its cause
   * "boom": the result becomes "b: boom", then "boom".
   */
  @Nullable
  public static String extractErrorMessage(@NotNull final Throwable e) {
    String result = e.getMessage();
    Throwable next = e;

    while (true) {
      final Throwable cause = next.getCause();

      if (cause == null) {
        return result;
      }

      final String causeMessage = cause.getMessage();

      // The walk stops at a cause with no message or one not found in the current text. A null
      // current result does not stop it, so an exception without a message takes its cause's
      // message.
      if (causeMessage == null || causeMessage.isEmpty() || (result != null && !result.contains(causeMessage))) {
        break;
      }

      result = causeMessage;
      next = cause;
    }

    return result;
  }

  @NotNull
  public static String getUpsourceSystemDirectoryOsPath() {
    return PathManager.getSystemPath() + File.separator + "upsource";
  }

  @NotNull
  public static Collection<DiffFragment> buildDiffFragments(@NotNull final String text1, @NotNull final String text2) {
    // Word-level diff under the default comparison policy. It gets the current thread's indicator,
    // so the comparison runs under the caller's progress when there is one.
    return ByWord.compare(text1, text2, ComparisonPolicy.DEFAULT, getCurrentIndicator());
  }

  @NotNull
  private static ProgressIndicator getCurrentIndicator() {
    final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    // Falls back to a fresh EmptyProgressIndicator so callers never receive null.
    return indicator != null ? indicator : new EmptyProgressIndicator();
  }

  @NotNull
  public static String getPresentableDate(long d) {
    long now = System.currentTimeMillis();
    long diff = now - d;

    // A diff of zero or less covers clock skew and future timestamps.
    if (diff <= 0) {
      return "0s";
    }

    // From 20 hours on, calendar dates decide the format. A different year gives the "MMM d, yyyy"
    // pattern. One to three days back in the same year gives e.g. "2d", and further back gives
    // "MMM d".
    if (diff >= 20 * HOUR_INTERVAL) {
      final Calendar cNow = Calendar.getInstance();

      cNow.setTimeInMillis(now);

      final Calendar c = Calendar.getInstance();

      c.setTimeInMillis(d);

      final int year = c.get(Calendar.YEAR);
      final int yNow = cNow.get(Calendar.YEAR);

      if (yNow != year) {
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(c.getTime());
      }

      final int day = c.get(Calendar.DAY_OF_YEAR);
      final int nDay = cNow.get(Calendar.DAY_OF_YEAR);
      // nd is 0 when both times fall on the same calendar day, e.g. 22 hours apart from morning to
      // late night. That case falls through to the hour format and gives "22h".
      final int nd = nDay - day;

      if (nd > 0) {
        if (nd <= 3) {
          return nd + "d";
        }

        return new SimpleDateFormat("MMM d", Locale.US).format(c.getTime());
      }
    }

    // Each remainder step strips the larger unit, so 90,500 ms has 0 hours, then 1 minute, and
    // returns "1m". The seconds are never shown alongside it.
    diff %= DAY_INTERVAL;

    final long h = diff / HOUR_INTERVAL;

    if (h > 0) {
      return h + "h";
    }

    diff %= HOUR_INTERVAL;

    final long m = diff / MINUTE_INTERVAL;

    if (m > 0) {
      return m + "m";
    }

    diff %= MINUTE_INTERVAL;

    return (diff / SECOND_INTERVAL) + "s";
  }

  /**
   * Shows a small movable popup with a spinning icon while the task runs in the background. The
   * indicator and the popup are tied both ways: stopping the indicator closes the popup, and
   * closing the popup cancels the indicator. So a user closing it early requests cancellation of
   * the task.
   */
  public static void runUnderPopupProgress(@NotNull final String title,
                                           @NotNull final com.intellij.util.Function<JBPopup, RelativePoint> relativePointFunc,
                                           @NotNull final ModalityState modalityState,
                                           @NotNull final Task.Backgroundable task
  ) {
    final AsyncProcessIcon.Big big = new AsyncProcessIcon.Big(title);
    final JPanel progressPanel = new JPanel(new BorderLayout());

    progressPanel.add(big, BorderLayout.CENTER);
    progressPanel.setBorder(IdeBorderFactory.createEmptyBorder(5));

    final JBPopup loadingPopup = UtilKt.createComponentPopupBuilder(progressPanel, big)
      .setMovable(true)
      .setLocateWithinScreenBounds(true)
      .setTitle(title)
      .createPopup();

    // Registers the icon for disposal with the popup, so the animation is disposed when the popup
    // goes away.
    Disposer.register(loadingPopup, big);

    // stop is called when the progress finishes. The popup is then cancelled on the dispatch
    // thread under the caller's modality state.
    final EmptyProgressIndicator progressIndicator = new EmptyProgressIndicator() {
      @Override
      public void stop() {
        super.stop();

        invokeLater(loadingPopup::cancel, modalityState);
      }
    };

    // This fires for every close, including the one triggered from stop, so cancel can also reach
    // an indicator that has already stopped.
    loadingPopup.addListener(new JBPopupAdapter() {
      @Override
      public void onClosed(@NotNull final LightweightWindowEvent event) {
        progressIndicator.cancel();
      }
    });
    // The position function gets the created popup, so it can take the popup's size into account.
    loadingPopup.show(relativePointFunc.fun(loadingPopup));

    runProcessWithProgressAsynchronously(task, progressIndicator);
  }

  public static void runProcessWithProgressAsynchronously(
    @NotNull final Task.Backgroundable task,
    @NotNull final ProgressIndicator progressIndicator
  ) {
    // In tests, run and then onSuccess execute synchronously on the calling thread. If run throws,
    // onSuccess is skipped. Outside tests, the ProgressManager drives the task and its callbacks.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      task.run(progressIndicator);
      task.onSuccess();
    }
    else {
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, progressIndicator);
    }
  }

  @Nullable
  public static VirtualFile getVirtualFileFromEditor(@NotNull final Project project, @NotNull final Editor editor) {
    // Maps the editor's document to its PSI file and then to its virtual file. The result is null
    // when the document has no PSI file.
    final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

    return psiFile == null
           ? null
           : psiFile.getVirtualFile();
  }

  public static void runInBackground(@NotNull final Project project, @NotNull final SimpleTask task) {
    // A null progress mode means a plain pooled thread with no progress UI.
    runUnderProgress(project, null, task);
  }

  public static void runUnderProgress(@NotNull final Project project,
                                      @Nullable final ProgressMode progressMode,
                                      @NotNull final SimpleTask task) {
    // Empty text leaves the indicator text unset; see the isEmpty check in the backgroundable
    // branch.
    runUnderProgress(project, progressMode, "", task);
  }

  public static void runUnderProgress(@NotNull final Project project,
                                      @Nullable final ProgressMode progressMode,
                                      @NotNull final String text,
                                      @NotNull final SimpleTask task) {
    // The default title comes from the UpsourceBundle key "title".
    runUnderProgress(project, progressMode, UpsourceBundle.message("title"), text, task);
  }

  /**
   * Must be called on the dispatch thread. If the project is already disposed, run is skipped and
   * only applyResults is called, so applyResults must cope with run never having executed. In each
   * handled mode, applyResults runs after run even when run throws, because it is in a finally
   * block.
   */
  public static void runUnderProgress(
    @NotNull final Project project,
    @Nullable final ProgressMode progressMode,
    @NotNull final String title,
    @NotNull final String text,
    @NotNull final SimpleTask task
  ) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (project.isDisposed()) {
      task.applyResults();

      return;
    }

    // Synchronizing on this lock around both run and applyResults makes everything run wrote
    // visible to applyResults on the dispatch thread. It also keeps the two calls from
    // overlapping.
    final Object lock = new Object();

    if (progressMode == null) {
      executeOnPooledThread(() -> {
          try {
            synchronized (lock) {
              task.run();
            }
          }
          finally {
            // applyResults is posted from finally, so it is applied after failures too. The
            // exception still propagates out of the pooled runnable.
            invokeLater(() -> {
                          synchronized (lock) {
                            task.applyResults();
                          }
                        }
            );
          }
        }
      );
    }
    else if (progressMode == ProgressMode.BACKGROUND || progressMode == ProgressMode.DEAF) {
      // DEAF maps to the DEAF option; BACKGROUND maps to always running in the background.
      final PerformInBackgroundOption backgroundOption = progressMode == ProgressMode.DEAF ? PerformInBackgroundOption.DEAF : PerformInBackgroundOption.ALWAYS_BACKGROUND;

      doRunUnderProgress(new Task.Backgroundable(project, title, true, backgroundOption) {
                           @Override
                           public void run(@NotNull final ProgressIndicator indicator) {
                             // Indicator setup is posted to the dispatch thread and may land after
                             // task.run has already started. The indicator is made indeterminate,
                             // and its text is set only when non-empty.
                             invokeLater(() -> {
                                           indicator.setIndeterminate(true);

                                           if (!text.isEmpty()) {
                                             indicator.setText(text);
                                           }
                                         }
                             );

                             try {
                               synchronized (lock) {
                                 task.run();
                               }
                             }
                             finally {
                               invokeLater(() -> {
                                             synchronized (lock) {
                                               task.applyResults();
                                             }
                                           }
                               );
                             }
                           }
                         }
      );
    }
    else if (progressMode instanceof ProgressMode.Modal) {
      // Runs task.run synchronously in a cancellable modal progress dialog over the given
      // component. The indicator fetched inside the runnable is the dialog's own. applyResults
      // then runs right here on the dispatch thread once the dialog returns, including after
      // cancellation or an exception.
      final JComponent component = ((ProgressMode.Modal) progressMode).getComponent();

      try {
        ProgressManager.getInstance().
          runProcessWithProgressSynchronously(() -> {
                                                ProgressManager.getInstance().getProgressIndicator().setIndeterminate(true);

                                                synchronized (lock) {
                                                  task.run();
                                                }
                                              }, title, true, project, component
                                             );
      }
      finally {
        synchronized (lock) {
          task.applyResults();
        }
      }
    }
  }

  /**
   * In tests, only Task.run is called, with a dummy indicator. ProgressManager callbacks such as
   * onSuccess are not called.
   */
  private static void doRunUnderProgress(@NotNull final Task task) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      task.run(new EmptyProgressIndicator());
    }
    else {
      ProgressManager.getInstance().run(task);
    }
  }

  /**
   * Makes one request with automatic redirects turned off. A 3xx status with a non-empty Location
   * header returns that URL. Anything else returns the input URL. Non-HTTP connections are
   * returned unchanged without connecting, and the HTTP connection is disconnected in finally.
   */
  @NotNull
  public static URL resolveRedirect(@NotNull final URL url) throws IOException {
    final URLConnection connection = url.openConnection();

    if (!(connection instanceof HttpURLConnection)) {
      return url;
    }

    final HttpURLConnection httpURLConnection = (HttpURLConnection)connection;
    
    httpURLConnection.setInstanceFollowRedirects(false);
    httpURLConnection.connect();

    try {
      int status = httpURLConnection.getResponseCode();

      if (status >= 300 && status < 400) {
        final String locationUrl = httpURLConnection.getHeaderField("Location");

        if (locationUrl != null && !locationUrl.isEmpty()) {
          return new URL(locationUrl);
        }
      }

      return url;
    }
    finally {
      httpURLConnection.disconnect();
    }
  }
  
  public static boolean isUpsourceIntegrationBusy(@NotNull final Project project) {
    final AuthManager authManager = AuthManager.getInstance(project);

    // A missing AuthManager counts as not busy.
    return authManager != null && authManager.isBusy();
  }

  
  public static boolean isUpsourceIntegrationAvailableAndNotBusy(@NotNull final Project project) {
    return isUpsourceIntegrationAvailable(project) && !isUpsourceIntegrationBusy(project);
  }

  
  /**
   * Available only when settings exist, the server URL is non-empty and a non-empty project id is
   * set.
   */
  public static boolean isUpsourceIntegrationAvailable(@NotNull final Project project) {
    final UpsourceProjectSettings projectSettings = UpsourceProjectSettings.getInstance(project);

    if (projectSettings == null) {
      return false;
    }

    final String upsourceUrl = projectSettings.getUpsourceUrl();
    final String projectId = projectSettings.getProjectId();

    return !upsourceUrl.isEmpty() && projectId != null && !projectId.isEmpty();
  }

  /**
   * Scrolls so the component plus topIndent above and bottomIndent below is visible inside
   * parentComponent. A zero-sized parent or component, e.g. one not laid out yet, is skipped.
   */
  public static void scrollToMakeComponentVisible(@NotNull final JComponent parentComponent,
                                                  @NotNull final JComponent component,
                                                  final int topIndent,
                                                  final int bottomIndent) {
    if (parentComponent.getWidth() == 0 ||
        parentComponent.getHeight() == 0 ||
        component.getWidth() == 0 ||
        component.getHeight() == 0) {
      return;
    }

    final Point lt0 = SwingUtilities.convertPoint(component, 0, 0, parentComponent);
    final Point rb0 = SwingUtilities.convertPoint(component, component.getWidth(), component.getHeight(), parentComponent);

    final int x = lt0.x;
    // The rectangle is in parent coordinates, and its top is clamped at 0. E.g. a component at
    // y=10 with topIndent 30 yields y=0 and loses 20 px of margin.
    final int y = Math.max(0, lt0.y - topIndent);
    final int y1 = rb0.y + bottomIndent;
    final int width = rb0.x - x;
    final int height = y1 - y;

    final Rectangle r = new Rectangle(x, y, width, height);
    final JViewport vp = UIUtil.getParentOfType(JViewport.class, parentComponent);

    // If the enclosing viewport already shows the whole rectangle, nothing moves.
    if (vp != null && vp.getViewRect().contains(r)) {
      return;
    }

    parentComponent.scrollRectToVisible(r);
  }

  @NotNull
  public static Future<?> executeOnPooledThread(@NotNull final Runnable runnable) {
    // In tests the runnable executes inline, and a completed future holding null is returned.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      runnable.run();

      return new FixedFuture<>(null);
    }

    return UpsourceApplicationPoolExecutor.getInstance().execute(runnable);
  }

  @NotNull
  public static <T> Future<T> executeOnPooledThread(@NotNull final Callable<T> callable) {
    // In tests the callable is never invoked, and the returned future yields null.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return new FixedFuture<T>(null);
    }

    return UpsourceApplicationPoolExecutor.getInstance().execute(callable);
  }

  
  public static boolean cancelInvocation(@NotNull final Runnable runnable) {
    return ourGlobalAlarm.cancelRequest(runnable);
  }

  /**
   * delayMillis is in milliseconds. The request carries the default modality state.
   */
  public static void invokeAfterDelay(@NotNull final Runnable r, final long delayMillis) {
    ourGlobalAlarm.addRequest(r, delayMillis, ModalityState.defaultModalityState());
  }

  public static void invokeLater(@NotNull final Runnable r) {
    // Runs inline only in tests that are already on the dispatch thread. Any other thread still
    // posts, unlike the modality overload below.
    if (ApplicationManager.getApplication().isUnitTestMode() && ApplicationManager.getApplication().isDispatchThread()) {
      r.run();
    }
    else {
      ApplicationManager.getApplication().invokeLater(r);
    }
  }

  /**
   * On the dispatch thread r runs synchronously before this returns; from other threads it is
   * posted.
   */
  public static void invokeLaterIfNeeded(final @NotNull Runnable r) {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      r.run();
    }
    else {
      invokeLater(r);
    }
  }

  public static void invokeLaterIfNeeded(final @NotNull Runnable r, @NotNull final ModalityState modality) {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      r.run();
    }
    else {
      invokeLater(r, modality);
    }
  }


  public static void invokeLater(@NotNull final Runnable r, @NotNull final ModalityState modality) {
    // In tests r runs inline on whatever thread calls, pooled threads included.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      r.run();
    } else {
      ApplicationManager.getApplication().invokeLater(r, modality);
    }
  }

  /**
   * Blocks until the supplier has run through invokeAndWait under the default modality state. The
   * value is passed back through a Ref.
   */
  public static <T> T invokeWaitAndGet(@NotNull final Supplier<T> provider) {
    final Ref<T> r = Ref.create();

    invokeAndWait(() -> r.set(provider.get()));

    return r.get();
  }

  private static void invokeAndWait(@NotNull final Runnable runnable) {
    final Application application = ApplicationManager.getApplication();

    if (application.isUnitTestMode()) {
      runnable.run();
    }
    else {
      application.invokeAndWait(runnable, ModalityState.defaultModalityState());
    }
  }

  /**
   * Skipped in tests, so code under test may run on any thread.
   */
  public static void assertDispatchThread() {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      ApplicationManager.getApplication().assertIsDispatchThread();
    }
  }

  /**
   * Reports through LOG.error instead of throwing, and is skipped in tests.
   */
  public static void assertNotDispatchThread() {
    if (!ApplicationManager.getApplication().isUnitTestMode() && ApplicationManager.getApplication().isDispatchThread()) {
      LOG.error("Access is not allowed from event dispatch thread.");
    }
  }

  @Nullable
  public static String getVirtualFileContent(@NotNull final Project project, @NotNull final VirtualFile file) {
    // Reads inside a read action through PSI to the in-memory document, so unsaved edits are
    // included. Returns null when the file has no PSI file or the PSI file has no document.
    return ApplicationManager.getApplication().runReadAction((Computable<String>)() -> {
      final PsiFile f = PsiManager.getInstance(project).findFile(file);

      if (f != null) {
        final Document document = PsiDocumentManager.getInstance(project).getDocument(f);

        if (document != null) {
          return document.getText();
        }
      }

      return null;
    });
  }

  @NotNull
  public static String presentInCharset(@NotNull final String s, @NotNull final Charset from, @Nullable final Charset to) {
    // Reinterprets rather than converts: s is encoded with from and the bytes are decoded as to.
    // E.g. "é" encoded as UTF-8 and decoded as ISO-8859-1 becomes "Ã©". A null or equal target
    // returns s unchanged.
    return to == null || from.equals(to) ? s : new String(s.getBytes(from), to);
  }

  @NotNull
  public static <T, U> Function<T, U> selfFunction() {
    // Identity with an unchecked cast; a mismatched U fails only where the result is used as U.
    return t -> (U)t;
  }

  /**
   * Depth-first walk over each root's component tree. The visited set is shared across roots, so a
   * component reachable from several roots is processed once.
   */
  public static void processChildComponents(@NotNull final Collection<Component> roots,
                                            @NotNull final Processor<Component> processor) {
    Set<Component> visited = new HashSet<>();
    
    for (Component root : roots) {
      doCollectChildComponents(root, visited, processor);
    }
  }

  private static void doCollectChildComponents(@NotNull final Component component,
                                               @NotNull final Set<Component> visited,
                                               @NotNull final Processor<Component> processor) {
    // visited.add comes first, so repeated components never reach the processor. The processor
    // returning true prunes that component's children; returning false descends into them when it
    // is a Container.
    if (visited.add(component) && !processor.process(component) && component instanceof Container) {
      for (Component c : ((Container) component).getComponents()) {
        doCollectChildComponents(c, visited, processor);
      }
    }
  }
  
  @Nullable
  public static Component getTopParent(@NotNull final Component component) {
    Component top = null;

    for (Container p = component.getParent(); p != null; p = p.getParent()) {
      top = p;
    }

    return top;
  }

  public static void setListCellRenderer(@NotNull final JList list, @NotNull final DefaultListCellRenderer renderer) {
    list.setCellRenderer(renderer);
  }

  @NotNull
  public static JBList createListComponent(@NotNull final ListModel listModel) {
    return new JBList(listModel);
  }
  
  /**
   * Null is ignored. Close failures are logged at debug level and swallowed.
   */
  public static void closeStream(@Nullable final Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException ioe) {
        LOG.debug(ioe);
      }
    }
  }

  @NotNull
  public static BufferedImage createBufferedImage(final int width, final int height, final int imageType) {
    return new BufferedImage(width, height, imageType);
  }

  @Nullable
  public static <T> T getProjectService(@NotNull final Project project, @NotNull final Class<T> serviceClass) {
    // The disposed check runs inside the read action, so the check and the service lookup see the
    // same project state. A disposed project gives null.
    return ApplicationManager.getApplication().runReadAction((Computable<T>)() -> {
      if (project.isDisposed()) {
        return null;
      }
      
      return ServiceManager.getService(project, serviceClass);
    });
  }

  public static void dispose(@NotNull final Collection<?> collection) {
    // Only elements implementing Disposable are disposed, in the collection's iteration order;
    // other elements are ignored.
    collection.stream().filter(Disposable.class::isInstance).map(Disposable.class::cast).forEach(Disposer::dispose);
  }
}
