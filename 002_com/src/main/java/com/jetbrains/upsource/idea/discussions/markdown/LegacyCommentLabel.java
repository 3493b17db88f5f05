/*
 * Shows a comment in a non-editable HTML text pane, first as plain text with mention markers
 * stripped, then as rendered HTML once the shared apply task supplies it. setText decodes the
 * input into a markdown source and a plain internal text. setHtml colours mentions, blanks image
 * sources and wraps the result in a coloured div. updateText copies either the processed HTML or
 * the plain text into the pane, but only when it differs from what the pane holds. The panel
 * paints the pane itself and passes size calls to it, a theme change re-runs setHtml on the stored
 * raw HTML, and installHyperlinkHandler routes mouse clicks to the pane of the label under the
 * pointer.
 */
package com.jetbrains.upsource.idea.discussions.markdown;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.common.ColorUtilities;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.MentionUtils;
import com.jetbrains.upsource.idea.util.BrowserHyperlinkHandler;
import com.jetbrains.upsource.idea.util.HtmlTextPane;
import com.jetbrains.upsource.idea.util.HyperlinkHandler;
import com.jetbrains.upsource.idea.util.LafAwareComponent;
import com.jetbrains.upsource.idea.util.LafSafeComponentsHelper;
import com.jetbrains.upsource.idea.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacyCommentLabel extends JPanel implements LafAwareComponent, CommentLabel {
  private static final Logger LOG = Logger.getInstance(LegacyCommentLabel.class);

  /**
   * Each pair holds a label and its rendered HTML. The cast requires every item to be a
   * LegacyCommentLabel, and done is invoked once after all labels are updated.
   */
  private static final ApplyMarkdownTask APPLY_TASK = (list, done) -> {
    for (Pair<? extends MarkdownAware, String> listItem : list) {
      ((LegacyCommentLabel)listItem.getFirst()).setHtml(listItem.getSecond());
    }
    done.invoke();
  };

  /**
   * Not added as a child here; the panel paints it and passes its size methods to it.
   */
  private final HtmlTextPane myTextPane;
  @NotNull
  private String myTextToMarkdown;
  @NotNull
  private String myInternalText;
  @NotNull
  private String myProcessedHtml = "";
  @NotNull
  private String myOriginalHtml = "";

  public LegacyCommentLabel(@NotNull Color color, @NotNull String text) {
    setOpaque(false);
    myTextPane = new HtmlTextPane("UPSOURCE_CUSTOM");
    myTextPane.setOpaque(false);
    myTextPane.setBorder(null);
    myTextPane.setEditable(false);
    myTextPane.setCursor(null);
    myTextPane.setFocusable(false);
    myTextPane.setRequestFocusEnabled(false);
    myTextPane.setFont(UIUtil.getLabelFont());
    myTextPane.setForeground(color);

    myTextToMarkdown = MentionUtils.decode(text, true).first;
    myInternalText = MentionUtils.DECODED_MENTION_PATTERN.matcher(myTextToMarkdown).replaceAll("$1");
    myTextPane.setText(myInternalText);

    updateWrapAndSize();

    // Register the component to be notified about LaF changes.
    LafSafeComponentsHelper.getInstance().registerComponent(this);
  }

  @Override
  protected void paintComponent(@NotNull Graphics g) {
    super.paintComponent(g);
    // Painted with the panel's graphics because the pane is not in the component tree.
    myTextPane.paint(g);
  }

  public void setPreferredSize(Dimension d) {
    myTextPane.setPreferredSize(d);
  }

  public Dimension getPreferredSize() {
    return myTextPane.getPreferredSize();
  }

  public boolean isPreferredSizeSet() {
    return myTextPane.isPreferredSizeSet();
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    Dimension preferredSize = getPreferredSize();
    myTextPane.setBounds(x, y, width, height);
    super.setBounds(x, y, width, height);
    // A new width can rewrap the text and change the pane's preferred height; only then, and only
    // inside an IdeFrame, is a revalidation scheduled.
    if (getPreferredSize().height != preferredSize.height && Util.getTopParent(this) instanceof IdeFrame) {
      Companion.scheduleRevalidate(this);
    }
  }

  private void updateWrapAndSize() {
    // de-initialize size for the pane to be able to invalidate layout and change preferred size of the text pane
    myTextPane.setPreferredSize(null);
    // Called only for its side effect; the returned size is discarded.
    myTextPane.getPreferredSize();
    updateText();
    revalidate();
    repaint();
  }

  /**
   * Returns true only when the pane's text was replaced, which setHtml uses to decide whether to
   * re-layout. A failure while setting HTML is logged but still counts as a change.
   */
  private boolean updateText() {
    if (!myProcessedHtml.isEmpty()) {
      if (!myTextPane.getOriginalText().equals(myProcessedHtml)) {
        try {
          myTextPane.setText(myProcessedHtml);
        }
        catch (Throwable t) {
          LOG.error("Cannot set HTML: " + myProcessedHtml, t);
        }
        return true;
      }
    }
    else {
      if (!myTextPane.getOriginalText().equals(myInternalText)) {
        myTextPane.setText(myInternalText);
        return true;
      }
    }
    return false;
  }

  @Override
  @NotNull
  public String getText() {
    return myInternalText;
  }

  @Override
  public void setText(@NotNull String text) {
    // The processed HTML is left as is, so once HTML has been applied, the new plain text shows
    // only after a new apply task runs.
    myTextToMarkdown = MentionUtils.decode(text, true).first;
    myInternalText = MentionUtils.DECODED_MENTION_PATTERN.matcher(myTextToMarkdown).replaceAll("$1");
    updateText();
  }

  @Override
  @NotNull
  public String getTextToMarkdown() {
    return myTextToMarkdown;
  }

  private void setHtml(@NotNull String html) {
    myOriginalHtml = html;
    // Each mention becomes a span coloured with the comment foreground colour.
    html = MentionUtils.DECODED_MENTION_PATTERN.matcher(html).replaceAll("<span style=\"color:" +
                                                                         ColorUtilities.toHex(CommentComponent.getForeground(true)) +
                                                                         ";\">$1</span>");
    // The non-greedy pattern ends at the first '>', so each img tag is replaced whole and no image
    // source is loaded.
    html =
      html.replaceAll("<img .*?>", "<img src=\"\">"); // drop image sources

    // The div keeps the pane's current foreground colour for the HTML text.
    myProcessedHtml = "<div style=\"color:" + ColorUtilities.toHex(
      myTextPane.getForeground()) + "\">" + html + "</div>";
    // Setting the same HTML twice leaves the pane untouched and skips the re-layout.
    if (updateText()) {
      updateWrapAndSize();
    }
  }

  @Override
  @NotNull
  public String getHtml() {
    return myProcessedHtml;
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  public static void installHyperlinkHandler(@NotNull Component component) {
    HyperlinkHandler.install(component, new BrowserHyperlinkHandler() {
      @Override
      protected boolean shouldHandleEvent(@NotNull MouseEvent e) {
        final Component component = e.getComponent();
        // Only events whose component has a LegacyCommentLabel in its subtree are handled.
        return component != null && !UIUtil.uiTraverser(component).filter(LegacyCommentLabel.class).isEmpty();
      }

      @Override
      @Nullable
      protected com.intellij.openapi.util.Pair<JTextPane, Point> findTextPaneAndPoint(@NotNull MouseEvent e) {
        final Component component = e.getComponent();
        if (component == null) return null;

        // Walks up from the deepest component under the mouse to the enclosing label, then
        // converts the point into that label's coordinates.
        final Component deepestComponent = SwingUtilities.getDeepestComponentAt(component, e.getX(), e.getY());
        final LegacyCommentLabel commentLabel = deepestComponent == null
                                                   ? null
                                                   : UIUtil.getParentOfType(LegacyCommentLabel.class, deepestComponent);
        if (commentLabel == null) return null;

        final Point convertedPoint = SwingUtilities.convertPoint(component, e.getPoint(), commentLabel);
        return com.intellij.openapi.util.Pair.create(commentLabel.myTextPane, convertedPoint);
      }
    });
  }


  @Override
  public void onLafChanged() {
    // Re-applies the stored HTML so mention and text colours follow the new theme; with no HTML
    // yet, the plain text is kept.
    if (!myOriginalHtml.isEmpty()) {
      setHtml(myOriginalHtml);
    }
  }

  @NotNull
  @Override
  public ApplyMarkdownTask getApplyTask() {
    // One static task is shared by every instance.
    return APPLY_TASK;
  }
}
