/*
 * Turns clicks on feed hyperlinks into Upsource commands, and builds the href strings those links
 * carry. The static builders encode parameters as "key:value" pairs joined by ';'.
 * hyperlinkActivated parses a link description back into a map, builds a Command and asks for a
 * connector asynchronously. When the command reports its in-IDE handler, the listener does one of
 * three things: it runs the first action directly, shows a popup menu of actions with an optional
 * browser entry, or falls back to the browser link. Keys and values cannot carry ';' or ':',
 * because the parser splits on them.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.commands.Command;
import com.jetbrains.upsource.idea.commands.CommandsBuilder;
import com.jetbrains.upsource.idea.commands.ExecuteInIdeHandler;
import com.jetbrains.upsource.idea.commands.IncorrectParamsException;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.UtilKt;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedHyperlinkListener extends HyperlinkAdapter {
  /**
   * Used only to report parameter sets that CommandsBuilder rejects.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.feed.FeedHyperlinkListener");

  @NotNull
  private final Project myProject;

  public FeedHyperlinkListener(@NotNull Project project) {
    myProject = project;
  }

  @Override
  protected void hyperlinkActivated(final HyperlinkEvent e) {
    // The description is a string produced by buildHrefString; a null or empty map means the link
    // names no command, so the click is ignored.
    final Map<String, String> params = parseParams(e.getDescription());
    if (params == null || params.isEmpty()) return;
    final Command command;
    // A rejected parameter set is logged as an error and the click does nothing further.
    try {
      command = new CommandsBuilder(myProject, params).build();
    } catch (IncorrectParamsException error) {
      LOG.error(error);
      return;
    }
    // The rest runs in the connector callback; when no connector is delivered, nothing happens.
    AuthManager.getUpsourceConnector(myProject, connector -> {
      if (connector == null) return;
      // May be null, and every browser fallback below checks for that before using it.
      final String browserLink = command.buildBrowserLink(connector);
      command.getExecuteInIdeHandler((handler, problem) -> {
        // Keyboard activation gives a non-mouse input event, which leaves no point to anchor a
        // popup at.
        final MouseEvent mouseEvent = e.getInputEvent() instanceof MouseEvent ? (MouseEvent)e.getInputEvent() : null;

        final List<Pair<Function0<Unit>, String>> actions = handler == null ? Collections.emptyList() : handler.getActions();
        // No runnable IDE action: a click on a showing component opens the warning popup that
        // offers the link, activation without a mouse opens the link straight away, and a click on
        // a hidden component does nothing.
        if (handler == null || actions.isEmpty()) {
          if (browserLink != null) {
            if (mouseEvent != null) {
              if (mouseEvent.getComponent().isShowing()) {
                new MyCannotExecuteInIdePopup(browserLink, problem).show(mouseEvent);
              }
            }
            else {
              openInBrowser(browserLink);
            }
          }
        }
        else if (mouseEvent == null || !mouseEvent.getComponent().isShowing() ||
                 !handler.suggestToOpenInBrowser() ||
                 browserLink == null)
        {
          // In this branch either suggestToOpenInBrowser is false or the link is null, so the menu
          // built here never contains the browser entry.
          if (mouseEvent != null && mouseEvent.getComponent().isShowing() && actions.size() > 1) {
            ActionGroup group = getActionGroup(handler, actions, browserLink);
            ActionPopupMenu popupMenu = ActionManager.getInstance().createActionPopupMenu(ActionPlaces.UNKNOWN, group);
            popupMenu.getComponent().show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
          }
          else {
            // The actions list is known to be non-empty here, so index 0 exists.
            actions.get(0).getFirst().invoke();
          }
        }
        else {
          // Here the click is on a showing component, the handler suggests the browser and a link
          // exists, so the menu shows Open in Browser even when there is a single action.
          ActionGroup group = getActionGroup(handler, actions, browserLink);
          ActionPopupMenu popupMenu = ActionManager.getInstance().createActionPopupMenu(ActionPlaces.UNKNOWN, group);
          popupMenu.getComponent().show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }
        return null;
      }, false);
    }, ProgressMode.DEAF, true);
  }

  // Parses "key:value;key:value" pairs, skipping malformed entries
  private Map<String, String> parseParams(String s) {
    // Example: "command_id:open_review;project_id:p;review_id:R-1" gives three entries. An input
    // made only of ';' splits to a zero-length array, because split drops trailing empty strings.
    if (StringUtil.isEmpty(s)) return null;
    String[] entries = s.split(";");
    if (entries.length == 0) return null;
    Map<String, String> result = new HashMap<String, String>();
    for (String entry : entries) {
      // An entry like "a:b:c" splits into three parts and is dropped, so a value containing ':' is
      // lost.
      String[] keyValue = entry.split("\\:");
      if (keyValue.length != 2) continue;
      if (keyValue[0].isEmpty()) continue;
      if (keyValue[1].isEmpty()) continue;
      // For a duplicate key, the last entry wins; the map can end up empty if every entry is
      // malformed.
      result.put(keyValue[0], keyValue[1]);
    }
    return result;
  }

  @NotNull
  public static String buildDiscussionHref(@NotNull String projectId,
                                           @NotNull String revisionId,
                                           @Nullable String inlineRevisionId,
                                           @NotNull String fileId,
                                           @Nullable String reviewId,
                                           @NotNull LoadedDiscussion discussion) {
    final String discussionId = discussion.getDiscussionId();
    final TextRange textRange = discussion.getTextRange();
    // A discussion without a text range is encoded with start and end offsets of -1.
    final int startOffset = textRange != null ? textRange.getStartOffset() : -1;
    final int endOffset = textRange != null ? textRange.getEndOffset() : -1;
    final Map<String, String> params = new HashMap<String, String>();
    // A review id selects the review diff command; without one the link just opens the file.
    if (reviewId != null) {
      params.put("command_id", "open_review_diff");
      params.put("review_id", reviewId);
    } else {
      params.put("command_id", "open_file");
    }
    params.put("project_id", projectId);
    params.put("file_id", fileId);
    params.put("revision_id", revisionId);
    if (inlineRevisionId != null) {
      params.put("inline_revision_id", inlineRevisionId);
    }
    params.put("discussion_id", discussionId);
    params.put("start_offset", Integer.toString(startOffset));
    params.put("end_offset", Integer.toString(endOffset));
    return buildHrefString(params);
  }

  @NotNull
  public static String buildHrefString(@NotNull Map<String, String> params) {
    // Keys come in HashMap iteration order, so their order in the href is unspecified, which
    // parseParams does not mind. Nothing is escaped: {command_id=open_review, review_id=R-1}
    // becomes "command_id:open_review;review_id:R-1" in some order.
    final StringBuilder hrefBuilder = new StringBuilder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (hrefBuilder.length() > 0) hrefBuilder.append(';');
      hrefBuilder.append(param.getKey()).append(":").append(param.getValue());
    }
    return hrefBuilder.toString();
  }

  @NotNull
  public static String buildReviewLink(@NotNull String projectId, @NotNull String reviewId) {
    // Produces an HTML anchor that this listener parses back on click; the review id is the link
    // text.
    return "<a href='" + buildReviewHref(projectId, reviewId) + "'>" + reviewId + "</a>";
  }

  @NotNull
  public static String buildReviewHref(@NotNull String projectId, @NotNull String reviewId) {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("command_id", "open_review");
    params.put("project_id", projectId);
    params.put("review_id", reviewId);
    return buildHrefString(params);
  }

  @NotNull
  public static String buildRevisionLink(@NotNull String projectId, @NotNull String revisionId) {
    // The link text is the shortened revision id in monospace.
    return "<a href='" + buildRevisionHref(projectId, revisionId) + "'><tt>" + UpsourceRevisionsUtil.INSTANCE.shortenRevisionId(revisionId) + "</tt></a>";
  }

  @NotNull
  public static String buildRevisionHref(@NotNull String projectId, @NotNull String revisionId) {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("command_id", "open_revision");
    params.put("project_id", projectId);
    params.put("revision_id", revisionId);
    return buildHrefString(params);
  }

  /**
   * A warning popup shown when a command has no runnable IDE action. It offers the browser link
   * through a button or the Enter key.
   */
  private static class MyCannotExecuteInIdePopup {
    @NotNull
    private final String myBrowserLink;
    @NotNull
    private final JBPopup myPopup;

    MyCannotExecuteInIdePopup(@NotNull String browserLink, @Nullable String problem) {
      myBrowserLink = browserLink;
      JPanel checkPanel = new NonOpaquePanel(new BorderLayout());
      checkPanel.setBorder(IdeBorderFactory.createEmptyBorder(10, 10, 10, 10));
      // Falls back to the bundle message when the command gave no problem text or an empty one.
      String text = problem == null || problem.isEmpty() ? UpsourceBundle.message("cannot.execute.external.command.error") : problem;
      JBLabel label = new JBLabel(text, UIUtil.getBalloonWarningIcon(), SwingConstants.LEFT);
      label.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 10, 0));
      checkPanel.add(label, BorderLayout.CENTER);
      JButton button = new JButton("Open in Browser");
      button.addActionListener(e -> openInBrowser());
      checkPanel.add(button, BorderLayout.SOUTH);
      // The key handler returns true only for Enter, which consumes that key; other keys reach the
      // popup normally.
      myPopup = UtilKt.createComponentPopupBuilder(checkPanel, button)
        .setMovable(false)
        .setKeyEventHandler(keyEvent -> {
          // Enter opens the link in the browser
          if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
            openInBrowser();
            return true;
          }
          return false;
        })
        .setResizable(false)
        .setRequestFocus(true)
        .createPopup();
    }

    private void openInBrowser() {
      // Closes the popup before opening the link, so it does not stay open after the browser takes
      // over.
      myPopup.cancel();
      BrowserUtil.open(myBrowserLink);
    }

    void show(@NotNull MouseEvent mouseEvent) {
      // Anchors the popup at the click location.
      myPopup.show(new RelativePoint(mouseEvent));
    }
  }

  @NotNull
  private DefaultActionGroup getActionGroup(@NotNull ExecuteInIdeHandler handler,
                                            @NotNull List<Pair<Function0<Unit>, String>> actions,
                                            @Nullable String browserLink) {
    // Adds one item per action in list order, then the browser entry last, but only if the handler
    // suggests it and a link exists.
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    for (Pair<Function0<Unit>, String> funcAndActionName : actions) {
      actionGroup.add(new MyOpenInIdeAction(funcAndActionName.getFirst(), funcAndActionName.getSecond()));
    }
    if (handler.suggestToOpenInBrowser() && browserLink != null) {
      actionGroup.add(new MyOpenInBrowserAction(browserLink));
    }
    return actionGroup;
  }

  private static void openInBrowser(@NotNull String browserLink) {
    BrowserUtil.open(browserLink);
  }


  /**
   * Wraps a handler function as a menu item; as a DumbAwareAction it stays available while indexes
   * are being built.
   */
  private static class MyOpenInIdeAction extends DumbAwareAction {
    @NotNull
    private final Function0<Unit> myFunc;

    MyOpenInIdeAction(@NotNull Function0<Unit> func, @NotNull String actionName) {
      super(actionName);
      myFunc = func;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      myFunc.invoke();
    }
  }

  private static class MyOpenInBrowserAction extends DumbAwareAction {
    @NotNull
    private final String myBrowserLink;

    MyOpenInBrowserAction(@NotNull String browserLink) {
      // The '&' marks O as the menu mnemonic.
      super("&Open in Browser");
      myBrowserLink = browserLink;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      openInBrowser(myBrowserLink);
    }
  }
}
