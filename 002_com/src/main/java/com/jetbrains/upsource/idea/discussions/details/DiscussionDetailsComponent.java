/*
 * Shows one discussion's comments as a scrolling list under a toolbar, and rebuilds that list
 * whenever the discussion reports a change. init does the first fill. Each change notification
 * asks myDiscussionUpdater to run; it reloads the discussion and hands the result to
 * updateDiscussion. That method saves the selection, scroll position and draft state, rebuilds
 * through doUpdateDiscussion and fillCommentsListComponent, then restores them. An anonymous
 * DiscussionBaseUI draws the comments and owns selection and draft editors, reading myDiscussion
 * live. Subclasses supply onClose, which runs on Escape, on the close button, or when a reload
 * finds no discussion.
 */
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.InplaceButton;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.SideBorder;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedFileDiscussion;
import com.jetbrains.upsource.idea.discussions.markdown.MarkdownUtil;
import com.jetbrains.upsource.idea.feed.FeedUI;
import com.jetbrains.upsource.idea.feed.ResolveDiscussionAction;
import com.jetbrains.upsource.idea.feed.UpsourceCopyProvider;
import com.jetbrains.upsource.idea.reviews.ReviewUtil;
import com.jetbrains.upsource.idea.util.AvatarComponent;
import com.jetbrains.upsource.idea.util.AvatarsCache;
import com.jetbrains.upsource.idea.util.HtmlTextPane;
import com.jetbrains.upsource.idea.util.PositionSavingScrollPane;
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams;
import com.jetbrains.upsource.idea.util.UiColors;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilKt;

import icons.UpsourceIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements DataProvider so toolbar and popup actions can reach myBaseUI and the copy provider.
 * Implements Disposable so draft text is saved when the panel is disposed.
 */
public abstract class DiscussionDetailsComponent extends JPanel implements DataProvider, Disposable {
	@NotNull
	private final Project myProject;
	/**
	 * Used only by the jump-to-source action; when null, that action only focuses the editor.
	 */
	@Nullable
	private final RangeMarker myRangeMarker;

	/**
	 * Parent of the change listener attached to the current discussion object. It is disposed and
	 * replaced on every doUpdateDiscussion, so a replaced discussion stops triggering updates.
	 */
	private Disposable myDiscussionDisposable;
	/**
	 * Assigned only in doUpdateDiscussion; it stays null until init runs.
	 */
	private Discussion myDiscussion;

	private final Editor myEditor;

	private final DiscussionBaseUI myBaseUI;

	/**
	 * When false, the header never shows the review link.
	 */
	private final boolean myShowReviewId;

	/**
	 * Comments are stacked top to bottom with no gaps and stretched to full width, but not to full
	 * height.
	 */
	private final JPanel myCommentsListComponent = new JPanel(new VerticalFlowLayout(0, 0, 0, true, false));

	/**
	 * performUpdate must call runAfter on every path: after disposal, on a null reload, or through
	 * updateDiscussion.
	 */
	private final SimpleUpdaterWithoutParams myDiscussionUpdater = new SimpleUpdaterWithoutParams(this, this) {
		@Override
		protected void performUpdate(@NotNull Runnable runAfter) {
			myDiscussion.reload(myProject, discussion -> {
				// The reload callback can arrive after the panel was disposed; nothing is touched
				// then, but runAfter still runs.
				if (Disposer.isDisposed(DiscussionDetailsComponent.this)) {
					runAfter.run();
					return;
				}

				if (discussion != null) {
					updateDiscussion(discussion, runAfter);
				}
				else {
					// A null reload result means the discussion no longer exists, so the panel
					// closes itself.
					onClose();
					runAfter.run();
				}
			});
		}
	};

	private final PositionSavingScrollPane myScrollPane;

	/**
	 * Set by editorApplied for replies and read once by the next updateDiscussion, which then
	 * selects the last component.
	 */
	private boolean mySelectLastOnNextUpdate;

	/**
	 * Keeps the user's place across a rebuild. Selection is restored by comment id, falling back
	 * to the old index when that comment is gone. For example, if the selected comment at index 3
	 * was deleted, index 3 is selected instead.
	 */
	private void updateDiscussion(@NotNull Discussion discussion, @Nullable final Runnable runAfter) {
		final Comment oldSelection = myBaseUI.getSelectedComment();
		final int selectionIndex = myBaseUI.getSelectionIndex();
		final Object selectedCommentId = oldSelection != null ? oldSelection.getCommentId() : null;
		final Point viewPosition = myScrollPane.getViewport().getViewPosition();
		// Drafts are saved before rebuilding because fillCommentsListComponent clears the base
		// UI's components.
		final int caretPosition = saveDraftData();

		doUpdateDiscussion(myProject, discussion, () -> {
			restoreDraftData(caretPosition);

			if (!myBaseUI.setSelectedComment(selectedCommentId)) {
				myBaseUI.setSelectedIndex(selectionIndex);
			}

			// Selecting the new reply happens inside the restore callback, so scrolling to it is
			// not undone by restoring the old view position.
			myScrollPane.restoreViewPosition(viewPosition, () -> {
				if (mySelectLastOnNextUpdate) {
					mySelectLastOnNextUpdate = false;
					myBaseUI.setSelectedIndex(myBaseUI.getComponentsCount() - 1);
					scrollToSelectedComment();
				}

				if (runAfter != null) {
					runAfter.run();
				}
			});
		});
	}

	private void restoreDraftData(int caretPosition) {
		myBaseUI.restoreDraftData(myDiscussion, caretPosition);
	}

	/**
	 * Package-private; the abstract onClose forces a subclass to decide how the panel is closed.
	 */
	DiscussionDetailsComponent(@NotNull Project project,
	                           @NotNull Editor editor,
	                           @Nullable RangeMarker rangeMarker,
	                           boolean showReviewId) {
		super(new BorderLayout());

		myProject = project;
		myEditor = editor;
		myShowReviewId = showReviewId;

		myRangeMarker = rangeMarker;

		// getDiscussion returns the field, not a captured value, so the base UI always sees the
		// discussion currently shown.
		myBaseUI = new DiscussionBaseUI(project) {
			@NotNull
			@Override
			public Discussion getDiscussion() {
				return myDiscussion;
			}

			@NotNull
			@Override
			protected Color getChildComponentBackground(boolean selected) {
				return getCommentBackground(selected);
			}

			@NotNull
			@Override
			public JComponent getComponent() {
				return DiscussionDetailsComponent.this;
			}
		};
		// Ties the base UI's lifetime to this panel.
		Disposer.register(this, myBaseUI);

		myBaseUI.addListener(new DiscussionBaseUI.MyListener() {
			@Override
			public void editorShown(@NotNull JComponent editorComponent) {
				scrollToComment(editorComponent);
			}

			@Override
			public void editorApplied(boolean reply) {
				if (reply) {
					mySelectLastOnNextUpdate = true;
				}
			}
		});

		// Only the comments list gets a background; the outer panel stays transparent.
		setOpaque(false);

		UtilKt.setBackgroundSmartly(myCommentsListComponent, getBackgroundColor());

		// The panel must hold focus for the arrow and Escape keys to reach the key listener.
		setFocusCycleRoot(true);
		setFocusable(true);

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Skips events already consumed by a deeper component.
				if (e.isConsumed()) {
					return;
				}

				if (e.getKeyCode() == KeyEvent.VK_UP) {
					e.consume();

					myBaseUI.selectPrevComment();
					scrollToSelectedComment();
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					e.consume();

					myBaseUI.selectNextComment();
					scrollToSelectedComment();
				}
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Escape first closes an open editor. Only when no editor was hidden does it
					// close the panel and consume the event.
					if (!myBaseUI.hideEditor()) {
						e.consume();

						onClose();
					}
				}
			}
		});

		myScrollPane = new PositionSavingScrollPane(myCommentsListComponent);
		// Scrolls 10 pixels per wheel or arrow step.
		myScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		myScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		myScrollPane.setBorder(null);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(createToolbar(myScrollPane), BorderLayout.CENTER);
		topPanel.setBorder(IdeBorderFactory.createBorder(SideBorder.BOTTOM));
		add(topPanel, BorderLayout.NORTH);
		topPanel.setOpaque(false);

		add(myScrollPane, BorderLayout.CENTER);
	}

	/**
	 * First fill: selects the last comment, restores drafts with the largest caret value, and runs
	 * runAfter. Only then does it scroll to the selection.
	 */
	public void init(@NotNull Discussion discussion, @Nullable Runnable runAfter) {
		doUpdateDiscussion(myProject, discussion, () -> {
			myBaseUI.selectLastComment();

			restoreDraftData(Integer.MAX_VALUE);

			if (runAfter != null) {
				runAfter.run();
			}

			// Restoring the current position keeps the view where it is; the callback then scrolls
			// the last comment into view.
			myScrollPane.restoreViewPosition(myScrollPane.getViewport().getViewPosition(), this::scrollToSelectedComment);
		});
	}

	private void scrollToSelectedComment() {
		final JComponent selectedComponent = myBaseUI.getSelectedComponent();
		if (selectedComponent != null) {
			scrollToComment(selectedComponent);
		}
	}

	/**
	 * Returns silently once disposed, and runAfter is then not called. Otherwise it swaps the
	 * listened-to discussion and rebuilds.
	 */
	private void doUpdateDiscussion(@NotNull Project project,
	                                @NotNull Discussion discussion,
	                                @NotNull final Runnable runAfter) {
		if (Disposer.isDisposed(this)) {
			return;
		}

		// Removes the previous discussion's change listener before a new one is attached.
		if (myDiscussionDisposable != null) {
			Disposer.dispose(myDiscussionDisposable);
		}

		myDiscussion = discussion;
		myDiscussionDisposable = new Disposable() {
			@Override
			public void dispose() {
			}
		};

		// Change notifications are forwarded to the updater through invokeLaterIfNeeded, so update
		// requests are issued on the UI thread.
		myDiscussion.addChangesListener(project, () -> Util.invokeLaterIfNeeded(myDiscussionUpdater::requestUpdating), myDiscussionDisposable);
		Disposer.register(this, myDiscussionDisposable);

		fillCommentsListComponent(runAfter);
	}

	/**
	 * Builds the new components while the old ones stay on screen. Once markdown rendering and
	 * label bound presetting finish, it swaps them in, disposes the old ones, and calls runAfter.
	 * The order is an optional draft notice, an optional header, then the comments.
	 */
	private void fillCommentsListComponent(@NotNull final Runnable runAfter) {
		final Collection<?> oldComponents = myBaseUI.clear();

		final List<Component> newComponents = new ArrayList<>();

		// Only uncommitted file discussions get a notice, and only when the manager reports a
		// non-empty problem for the editor file's path relative to the project root.
		if (myDiscussion instanceof UncommittedFileDiscussion) {
			String message = null;

			UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
			final VirtualFile projectDir = settings != null ? settings.getProjectRoot() : null;
			final VirtualFile vFile = Util.getVirtualFileFromEditor(myProject, myEditor);

			if (vFile != null && projectDir != null) {
				String relPath = VfsUtil.getRelativePath(vFile, projectDir);
				UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(myProject);
				final String problem = relPath != null && udm != null ? udm.getProblem(relPath) : null;

				if (problem != null && !problem.isEmpty()) {
					message = UpsourceBundle.message("draft.discussion.notification", problem);
				}
			}

			if (message != null) {
				newComponents.add(createDraftNotificationComponent(message));
			}
		}

		JPanel headerPanel = createHeaderPanel();
		if (headerPanel != null) {
			newComponents.add(headerPanel);
		}

		// Only a LoadedDiscussion can be resolved; other kinds are always drawn as unresolved.
		boolean resolved = myDiscussion instanceof LoadedDiscussion && ((LoadedDiscussion)myDiscussion).isResolved();

		// Only the first comment is added with first set to true.
		boolean first = true;

		for (final Comment comment : myDiscussion.getCommentsList()) {
			final JComponent commentComponent = myBaseUI.addCommentComponent(comment, resolved, first);
			first = false;
			commentComponent.setBorder(createBorder());
			commentComponent.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isConsumed()) {
						return;
					}

					// A click selects this comment by id, scrolls to it, and takes focus so the
					// arrow keys work right away.
					e.consume();
					myBaseUI.setSelectedComment(comment.getCommentId());
					scrollToSelectedComment();
					requestFocus();
				}
			});

			installPopup(commentComponent);

			newComponents.add(commentComponent);
		}

		// Avatars load in the background and are pushed into the base UI through updateAvatars;
		// the load is skipped when there are no URLs.
		Set<String> avatarUrls = DiscussionsUtil.getAvatarUrls(myDiscussion);
		if (!avatarUrls.isEmpty()) {
			AvatarsCache.loadAvatarsInBackground(avatarUrls, myBaseUI::updateAvatars, AvatarComponent.DEFAULT_SIZE);
		}

		// Callbacks nest: markdown rendering, then presetting label bounds against the list, then
		// the swap. This means the list is replaced only once the new components are fully
		// prepared.
		MarkdownUtil.render(myProject, newComponents, () -> CommentComponent.presetBoundsOfCommentLabels(myCommentsListComponent, newComponents, () -> {
			myCommentsListComponent.removeAll();

			Util.dispose(oldComponents);

			for (Component newComponent : newComponents) {
				myCommentsListComponent.add(newComponent);
			}

			myCommentsListComponent.revalidate();
			myCommentsListComponent.repaint();

			runAfter.run();
		}));
	}

	/**
	 * Returns null when neither the review link nor any label was added, so no empty padded panel
	 * is shown.
	 */
	@Nullable
	private JPanel createHeaderPanel() {
		JPanel headerPanel = new NonOpaquePanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0, true, false));
		headerPanel.setBorder(createBorder());

		final String reviewId = myDiscussion.getReviewId();
		// The link needs both myShowReviewId and a non-empty review id.
		if (myShowReviewId && reviewId != null && !reviewId.isEmpty()) {
			HyperlinkLabel hyperlinkLabel = new HyperlinkLabel("", HtmlTextPane.LINK_COLOR, null, null);
			hyperlinkLabel.setHyperlinkText(UpsourceBundle.message("comment.in.review.label") + " ", reviewId, ":");
			hyperlinkLabel.setOpaque(false);
			hyperlinkLabel.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				protected void hyperlinkActivated(HyperlinkEvent e) {
					UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
					final String projectId = settings != null ? settings.getProjectId() : null;
					// Opening the review needs a non-empty project id from settings; otherwise the
					// click does nothing.
					if (projectId != null && !projectId.isEmpty()) {
						ReviewUtil.loadReviewAndShowDetails(myProject, projectId, reviewId, true, null);
					}
				}
			});

			headerPanel.add(hyperlinkLabel);
		}

		DiscussionsUtil.addLabelsPanel(headerPanel, myDiscussion);

		return headerPanel.getComponentCount() == 0 ? null : headerPanel;
	}

	private void scrollToComment(@NotNull JComponent commentComponent) {
		// Zero margins: scrolls only as far as needed to make the comment visible.
		Util.scrollToMakeComponentVisible(myCommentsListComponent, commentComponent, 0, 0);
	}

	@NotNull
	private static Border createBorder() {
		// The same 8-pixel padding is used for the header, the draft notice and every comment.
		return IdeBorderFactory.createEmptyBorder(8, 8, 8, 8);
	}

	@NotNull
	private static JComponent createDraftNotificationComponent(@NotNull String text) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(createBorder());

		panel.setOpaque(false);
		panel.add(new JBLabel(UIUtil.getBalloonWarningIcon()), BorderLayout.WEST);

		// A read-only, non-focusable, word-wrapped text area works as a label that wraps long
		// warnings to the panel width.
		JTextArea textArea = new JTextArea(text);
		textArea.setBorder(IdeBorderFactory.createEmptyBorder(0, 5, 0, 0));
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setCursor(null);
		textArea.setFocusable(false);
		textArea.setRequestFocusEnabled(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(UIUtil.getLabelFont());
		panel.add(textArea, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Context menu for each comment. It offers reply, edit and remove, plus the platform copy
	 * action, which is served by the copy provider returned from getData.
	 */
	private void installPopup(@NotNull JComponent component) {
		DefaultActionGroup group = new DefaultActionGroup();

		group.add(new ReplyToCommentAction(this));
		group.add(new EditCommentAction(this));
		group.add(new RemoveCommentAction(this));
		group.add(ActionManager.getInstance().getAction(IdeActions.ACTION_COPY));

		PopupHandler.installPopupHandler(component, group, ActionPlaces.UNKNOWN, ActionManager.getInstance());
	}

	protected abstract void onClose();

	/**
	 * The scroll pane is the toolbar's target component, so actions take their data context from
	 * inside this panel. The close button sits at the right edge.
	 */
	@NotNull
	private JComponent createToolbar(@NotNull JComponent targetComponent) {
		final DefaultActionGroup group = new DefaultActionGroup();
		group.add(new MyResolveAction());
		group.add(new ReplyToCommentAction(this));
		group.add(new EditCommentAction(this));
		group.add(new RemoveCommentAction(this));
		group.add(new MyJumpToSourceAction());
		group.add(new ManageLabelsAction(this));
		group.add(new OpenCommentInBrowserAction(this));

		final ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(ActionPlaces.UNKNOWN, group, true);
		toolbar.setTargetComponent(targetComponent);
		toolbar.setReservePlaceAutoPopupIcon(false);

		final JComponent component = toolbar.getComponent();
		component.setOpaque(false);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(component, BorderLayout.CENTER);

		IconButton iconButton = new IconButton(UpsourceBundle.message("close.action.title"), UpsourceIcons.CLOSE_NEW, UpsourceIcons.CLOSE_NEW_HOVERED);
		// The close button goes through onClose, as Escape does.
		InplaceButton closeButton = new InplaceButton(iconButton, e -> onClose());

		JPanel closeButtonWrapper = new JPanel(new BorderLayout());
		closeButtonWrapper.setOpaque(false);
		closeButtonWrapper.add(closeButton, BorderLayout.CENTER);
		closeButtonWrapper.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 0, 3));

		panel.add(closeButtonWrapper, BorderLayout.EAST);

		return panel;
	}

	static Color getBackgroundColor() {
		return UiColors.getListBackgroundColor();
	}

	private static Color getCommentBackground(boolean selected) {
		// A selected comment uses the feed's selection color; others use the list background.
		return selected ? FeedUI.SELECTION_BACKGROUND : getBackgroundColor();
	}

	@Override
	public void dispose() {
		saveDraftData();
	}

	/**
	 * Returns a caret position from the base UI; updateDiscussion hands it back to
	 * restoreDraftData after the rebuild.
	 */
	private int saveDraftData() {
		return myBaseUI.saveDraftData(myDiscussion);
	}

	@Nullable
	@Override
	public Object getData(@NotNull String dataId) {
		if (UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.is(dataId)) {
			return myBaseUI;
		}
		else if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) {
			return UpsourceCopyProvider.getInstance();
		}

		return null;
	}

	/**
	 * Binds the shared resolve action to this panel's discussion and project, not to whatever the
	 * event's context provides.
	 */
	private class MyResolveAction extends ResolveDiscussionAction {
		@Nullable
		@Override
		protected Discussion getDiscussion(@NotNull AnActionEvent e) {
			return myDiscussion;
		}

		@Nullable
		@Override
		protected Project getProject(@NotNull AnActionEvent e) {
			return myProject;
		}
	}

	/**
	 * Moves the editor caret to the start of the discussion's range. The edit-source shortcut is
	 * registered on this panel.
	 */
	private class MyJumpToSourceAction extends DumbAwareAction {
		MyJumpToSourceAction() {
			super(UpsourceBundle.message("jump.to.source.action.title"), null, UpsourceIcons.PREVFILE);
			registerCustomShortcutSet(CommonShortcuts.getEditSource(), DiscussionDetailsComponent.this);
		}

		@Override
		public void actionPerformed(@NotNull AnActionEvent e) {
			myEditor.getContentComponent().requestFocus();

			// -1 marks a missing marker. The bounds check also skips offsets at or past the end of
			// the text: with a length of 100, offset 100 is ignored. Focus moves to the editor
			// either way.
			final int offset = myRangeMarker == null ? -1 : myRangeMarker.getStartOffset();

			if (offset >= 0 && offset < myEditor.getDocument().getTextLength()) {
				myEditor.getCaretModel().moveToOffset(offset);
				myEditor.getSelectionModel().removeSelection();
			}
		}
	}
}
