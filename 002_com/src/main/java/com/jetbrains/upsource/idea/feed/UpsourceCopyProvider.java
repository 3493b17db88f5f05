/*
 * Copy provider shared as a singleton that decides what the copy action places on the clipboard,
 * based on the feed or discussion UI in the data context. getHandler picks a runnable: the
 * selected comment of a discussion, the HTML of a selected notification, or nothing while a
 * comment is being edited. isCopyEnabled and performCopy both call getHandler, so copy is enabled
 * exactly when performCopy would do something. Notification text is stripped of tags by an HTML
 * parser callback and has its whitespace collapsed. Each copy carries both HTML and plain-text
 * forms.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.ide.CopyProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.util.ui.TextTransferable;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.details.DiscussionBaseUI;
import com.jetbrains.upsource.idea.discussions.details.EditCommentAction;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceCopyProvider implements CopyProvider {

  private static final UpsourceCopyProvider INSTANCE = new UpsourceCopyProvider();
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.feed.UpsourceCopyProvider");

  @NotNull
  public static UpsourceCopyProvider getInstance() {
    return INSTANCE;
  }

  private UpsourceCopyProvider() {}

  @Override
  public void performCopy(@NotNull DataContext dataContext) {
    final Runnable handler = getHandler(dataContext);
    if (handler != null) handler.run();
  }

  @Override
  public boolean isCopyEnabled(@NotNull DataContext dataContext) {
    return getHandler(dataContext) != null;
  }

  @Override
  public boolean isCopyVisible(@NotNull DataContext dataContext) {
    FeedUI feedUI = UpsourceDataKeys.FEED_UI.getData(dataContext);
    if (feedUI != null) {
      // Inside a feed, copy is hidden while a comment editor has focus, so the editor's own copy
      // handles it.
      return !EditCommentAction.isChildComponentFocused(feedUI);
    }
    else {
      return UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(dataContext) != null;
    }
  }

  @Nullable
  private static Runnable getHandler(@NotNull DataContext dataContext) {
    final FeedUI feedUI = UpsourceDataKeys.FEED_UI.getData(dataContext);
    if (feedUI == null) {
      return getHandlerForDiscussion(dataContext);
    }

    // Editing comment
    if (EditCommentAction.isChildComponentFocused(feedUI)) return null;

    FeedItemUI itemUI = feedUI.getSelectedItemUi();
    FeedItem selectedItem = itemUI == null ? null : itemUI.getItem();
    if (selectedItem instanceof DiscussionFeedItem) {
      return getHandlerForDiscussion(dataContext);
    }
    else if (selectedItem instanceof NotificationFeedItem) {
      return () -> {
        String html = ((NotificationFeedItem)selectedItem).getHtml();
        // Text runs are joined with line separators by the parser and then collapsed here, so
        // "<p>Hi</p><p>there</p>" becomes "Hi there".
        String text = removeHtmlTags(html).replaceAll("\\s+", " ");
        CopyPasteManager.getInstance().setContents(new TextTransferable(XmlStringUtil.wrapInHtml(html), text));
      };
    }
    return null;
  }

  private static String removeHtmlTags(@NotNull String htmlString) {
    MyHtml2TextParser parser = new MyHtml2TextParser();
    try {
      parser.parse(new StringReader(htmlString));
    }
    catch (IOException e) {
      // Any IOException is logged, and whatever text was collected before the failure is returned.
      LOG.error(e);
    }
    return parser.getText();
  }

  @Nullable
  private static Runnable getHandlerForDiscussion(@NotNull DataContext dataContext) {
    final DiscussionBaseUI discussionBaseUI = UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(dataContext);
    final CommentComponent comment = discussionBaseUI == null ? null : discussionBaseUI.getSelectedCommentComponent();
    if (comment != null) {
      return () -> {
        String author = comment.getComment().getAuthor();
        String text = comment.getCommentLabel().getText().trim();
        String html = comment.getCommentLabel().getHtml().trim();
        // Plain form puts the author, a blank line, then the comment text, for example "author" +
        // separator + separator + "body".
        String plainText = author + System.lineSeparator() + System.lineSeparator() + text;
        TextTransferable contents;
        // A comment with no HTML gets a text-only transferable; otherwise the author is prefixed
        // in bold to match the plain form.
        if (html.isEmpty()) {
          contents = new TextTransferable(plainText);
        }
        else {
          html = "<strong>" + author + "</strong><br><br>" + html;
          contents = new TextTransferable(XmlStringUtil.wrapInHtml(html), plainText);
        }
        CopyPasteManager.getInstance().setContents(contents);
      };
    }
    return null;
  }

  private static class MyHtml2TextParser extends HTMLEditorKit.ParserCallback {
    @NotNull private final StringBuilder myBuilder = new StringBuilder();

    public void parse(@NotNull Reader in) throws IOException {
      // Clearing the buffer lets one parser instance be reused across parse calls.
      myBuilder.setLength(0);
      ParserDelegator delegator = new ParserDelegator();
      // The true flag tells the parser to ignore charset declarations found in the markup.
      delegator.parse(in, this, Boolean.TRUE);
    }

    @Override
    public void handleText(char[] text, int pos) {
      // A separator goes between text runs only, never before the first run.
      if (myBuilder.length() > 0) {
        myBuilder.append(System.lineSeparator());
      }
      myBuilder.append(text);
    }

    @NotNull
    public String getText() {
      return myBuilder.toString();
    }
  }
}
