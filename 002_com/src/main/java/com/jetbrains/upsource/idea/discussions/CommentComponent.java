/*
 * Swing panel showing one comment: an avatar on the left, a header with author name and presence,
 * an optional resolve icon and the date, the comment text below, and a reactions toolbar
 * underneath. Resolved discussions are drawn in the muted label color. A static map shared by all
 * instances holds weak references from comment id to each created text label.
 * presetBoundsOfCommentLabels first prunes collected entries. It then gives each new component's
 * label the bounds of a laid out label for the same comment that still sits under a base
 * component. The constructor and presetting assert that they run on the event dispatch thread.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.discussions.markdown.CommentLabel;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;
import com.jetbrains.upsource.idea.discussions.reactions.ReactionsToolbar;
import com.jetbrains.upsource.idea.ui.PaintModeIcon;
import com.jetbrains.upsource.idea.util.AvatarComponent;
import com.jetbrains.upsource.idea.util.DateTextUpdater;
import com.jetbrains.upsource.idea.util.UsersUtil;
import com.jetbrains.upsource.idea.util.Util;

import icons.UpsourceIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommentComponent extends JPanel implements Disposable {
  private static final Icon RESOLVE = new PaintModeIcon(UpsourceIcons.RESOLVE);
  // Labels of every shown comment, so a new component can reuse the bounds of an already laid out one
  private static final Map<Object, List<WeakReference<CommentLabel>>> ourCommentId2Label = new HashMap<>();

  @NotNull private final Project myProject;
  @NotNull private final Comment myComment;
  private final AvatarComponent myAvatarComponent;
  private final CommentLabel myCommentLabel;
  @NotNull private final JPanel myReactionsPanel;

  public CommentComponent(@NotNull Disposable parentDisposable,
                          @NotNull Project project,
                          @NotNull Comment comment,
                          int avatarMargin,
                          boolean resolved,
                          boolean firstComment) {
    Util.assertDispatchThread();
    // The parent owns this component's disposal; CommentLabel.create below also receives this as
    // its parent.
    Disposer.register(parentDisposable, this);
    myProject = project;
    myComment = comment;

    setLayout(new VerticalFlowLayout(0, 0, 0, true, false));
    setOpaque(false);

    {
      final JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
      mainPanel.setOpaque(false);
      add(mainPanel);
    
      myAvatarComponent = new AvatarComponent(AvatarComponent.DEFAULT_SIZE);
      myAvatarComponent.setOpaque(false);
      final JPanel avatarPanel = new JPanel(new BorderLayout());
      avatarPanel.setOpaque(false);
      avatarPanel.add(myAvatarComponent, BorderLayout.CENTER);
      // The avatar slot is fixed at avatar size plus margin wide and plus 3 high, matching the
      // empty border of 3 on top and avatarMargin on the right: size s with margin 8 gives (s+8)
      // by (s+3).
      final Dimension size = new Dimension(AvatarComponent.DEFAULT_SIZE + avatarMargin, AvatarComponent.DEFAULT_SIZE + 3);
      avatarPanel.setPreferredSize(size);
      avatarPanel.setMinimumSize(size);
      avatarPanel.setMaximumSize(size);
      avatarPanel.setBorder(IdeBorderFactory.createEmptyBorder(3, 0, 0, avatarMargin));
      // Top alignment in the horizontal box keeps the avatar level with the header rather than
      // centred beside tall text.
      avatarPanel.setAlignmentY(0.f);
      mainPanel.add(avatarPanel);
      
      final JPanel topPanel = new JPanel();
      // Reports the header's preferred width as its own, so the comment text does not set the
      // box's preferred width; the height still comes from the stacked children.
      JPanel boxPanel = new JPanel(new VerticalFlowLayout(0, 0, 0, true, false)) {
        private static final long serialVersionUID = 6184680881085061869L;
        @Override
        public Dimension getPreferredSize() {
          final Dimension size = super.getPreferredSize();
          final Dimension topPanelSize = topPanel.getPreferredSize();
          return new Dimension(topPanelSize.width, size.height);
        }
      };
      boxPanel.setOpaque(false);
      boxPanel.setAlignmentY(0.f);
      topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
      topPanel.setOpaque(false);
      topPanel.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 4, 0));
      boxPanel.add(topPanel);

      // Name and presence markup share one HTML label; the author string is joined into the markup
      // unchanged.
      final JBLabel nameLabel = new JBLabel("<html>" + myComment.getAuthor() + UsersUtil.getUserPresenceInlineHtml(myComment.isAuthorOnline()) + "</html>");
      nameLabel.setOpaque(false);
      nameLabel.setFont(UIUtil.getLabelFont().deriveFont(Font.BOLD));
      final Color foreground = getForeground(resolved);
      nameLabel.setForeground(foreground);
      nameLabel.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 0, 5));
      // An unbounded maximum size lets the name take all spare header width, which pushes the date
      // to the right end.
      nameLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
      // topPanel uses BoxLayout, which ignores BorderLayout constraints, so children line up in
      // insertion order: name, optional resolve icon, date.
      topPanel.add(nameLabel, BorderLayout.CENTER);
      // Only the first comment of a resolved discussion shows the resolve icon.
      if (firstComment && resolved) {
        final JBLabel resolveLabel = new JBLabel(RESOLVE);
        resolveLabel.setOpaque(false);
        resolveLabel.setBorder(IdeBorderFactory.createEmptyBorder(2, 0, 0, 2));
        topPanel.add(resolveLabel, BorderLayout.EAST);
      }
      final JBLabel dateLabel = createDateLabel(myComment, resolved, foreground);
      // A 1 by 1 minimum lets the box layout shrink the date label when the header runs out of
      // space.
      dateLabel.setMinimumSize(new Dimension(1, 1));
      dateLabel.setBorder(IdeBorderFactory.createEmptyBorder(2, 0, 0, 0));
      topPanel.add(dateLabel, BorderLayout.EAST);
      
      myCommentLabel = CommentLabel.Companion.create(this, myProject, foreground, myComment.getText());
      boxPanel.add(myCommentLabel.getComponent());

      mainPanel.add(boxPanel);
    }

    {
      myReactionsPanel = new JPanel();
      myReactionsPanel.setLayout(new BoxLayout(myReactionsPanel, BoxLayout.Y_AXIS));
      myReactionsPanel.setOpaque(false);
      // Sets the reactions 10 pixels left of where the text column starts, which is avatar width
      // plus margin.
      final int leftIndent = AvatarComponent.DEFAULT_SIZE + avatarMargin - 10;
      myReactionsPanel.setBorder(IdeBorderFactory.createEmptyBorder(0, leftIndent, 0, 0));
      addReactions(myComment.getReactions());
      add(myReactionsPanel);
    }
    
    // Several components for the same comment can exist at once, hence a list per id; weak
    // references let dropped labels be collected without explicit removal.
    final List<WeakReference<CommentLabel>> refs = ourCommentId2Label.computeIfAbsent(myComment.getCommentId(), it -> new ArrayList<>());
    refs.add(new WeakReference<>(myCommentLabel));
  }

  @Override
  public void dispose() {}

  @NotNull
  public static Set<Integer> getAllAvatarSizes() {
    // One avatar size is used, so avatar loading for this component needs only this size.
    return Collections.singleton(AvatarComponent.DEFAULT_SIZE);
  }

  @NotNull
  private JBLabel createDateLabel(@NotNull Comment comment, boolean resolved, Color foreground) {
    final JBLabel dateLabel = new JBLabel();
    DateTextUpdater.getInstance().init(dateLabel, comment.getDate());
    dateLabel.setOpaque(false);
    dateLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
    // Unresolved comments still show the date in the muted color; for resolved ones the foreground
    // is already that muted color.
    dateLabel.setForeground(resolved ? foreground : getForeground(true));
    return dateLabel;
  }

  public void updateAvatar(@NotNull Map<Pair<String, Integer>, BufferedImage> loadedAvatars) {
    final String url = myComment.getAvatarUrl();
    // Avatars are keyed by URL and size; a missing URL or missing image leaves the current avatar
    // as it is.
    final Pair<String, Integer> key = Pair.create(url, AvatarComponent.DEFAULT_SIZE);
    final BufferedImage avatarImage = url != null ? loadedAvatars.get(key) : null;
    if (avatarImage != null) {
      myAvatarComponent.setImage(avatarImage);
    }
  }

  @NotNull
  public Comment getComment() {
    return myComment;
  }

  @NotNull
  public static Color getForeground(boolean resolved) {
    // The supplier is evaluated each time the color is used, so it follows theme changes.
    return new JBColor(() -> resolved ? UIUtil.getLabelDisabledForeground() : UIUtil.getLabelForeground());
  }

  @NotNull
  public CommentLabel getCommentLabel() {
    return myCommentLabel;
  }

  public static void presetBoundsOfCommentLabels(@NotNull Component baseComponent,
                                                 @NotNull Collection<Component> newComponents) {
    presetBoundsOfCommentLabels(baseComponent, newComponents, null);
  }

  public static void presetBoundsOfCommentLabels(@NotNull Component baseComponent,
                                                 @NotNull Collection<Component> newComponents,
                                                 @Nullable Runnable runAfter) {
    Util.assertDispatchThread();
    
    // Walks a copy of the keys because entries are removed or replaced inside the loop.
    for (Object commentId : new HashSet<>(ourCommentId2Label.keySet())) {
      final List<WeakReference<CommentLabel>> components = ourCommentId2Label.get(commentId);
      final List<WeakReference<CommentLabel>> result = new ArrayList<>();
      if (components != null) {
        for (WeakReference<CommentLabel> ref : components) {
          if (ref.get() != null) {
            result.add(ref);
          }
        }
      }
      // Ids whose labels have all been collected are removed, so stale ids do not pile up in the
      // map.
      if (result.isEmpty()) {
        ourCommentId2Label.remove(commentId);
      }
      else {
        ourCommentId2Label.put(commentId, result);
      }
    }
    
    Util.processChildComponents(newComponents, component -> {
      if (!(component instanceof CommentComponent)) {
        return false;
      }

      final CommentComponent commentComponent = (CommentComponent) component;

      final Object commentId = commentComponent.getComment().getCommentId();
      final List<WeakReference<CommentLabel>> components = ContainerUtil.notNullize(ourCommentId2Label.get(commentId));
    
      JComponent componentToReuse = null;
      // A label counts only if it has nonzero width and height and still lies under baseComponent,
      // which rules out labels that are detached or not yet laid out, including the new
      // component's own label. If several qualify, the last one in the list wins.
      for (WeakReference<CommentLabel> ref : components) {
        final CommentLabel commentLabel = ref.get();
        final JComponent commentLabelComp = commentLabel == null ? null : commentLabel.getComponent();
        if (commentLabelComp != null
            && commentLabelComp.getWidth() > 0
            && commentLabelComp.getHeight() > 0
            && UIUtil.isAncestor(baseComponent, commentLabelComp)) {
          componentToReuse = commentLabelComp;
        }
      }
      
      if (componentToReuse != null) {
        // Copies both position and size, so the new label starts with the old label's dimensions
        // before its own layout pass.
        commentComponent.getCommentLabel().getComponent().setBounds(componentToReuse.getBounds());
      }
      
      return true;
    });

    if (runAfter != null) {
      // runAfter is not run at once but after a 50 millisecond delay.
      Util.invokeAfterDelay(runAfter, 50L);
    }
  }

  public void updateReactions(@Nullable Collection<Reaction> reactions) {
    // Rebuilds the toolbar from scratch; a null collection leaves the panel empty.
    myReactionsPanel.removeAll();
    addReactions(reactions);
    myReactionsPanel.repaint();
  }

  private void addReactions(@Nullable Collection<Reaction> reactions) {
    if (reactions != null) {
      myReactionsPanel.add(ReactionsToolbar.create(myProject, myComment, reactions));
    }
  }
}
