/*
 * Keeps one discussion-details popup per editor and docks it against the right edge of the
 * editor's visible area, at the full visible height. init stores the provider in the editor's user
 * data so that getInstance can find it. showPopup closes the current popup, builds a new one
 * around a DiscussionDetailsComponent and records the popup with its data, and listeners are told
 * when it opens and closes. The popup appears only when the component's init callback fires. From
 * then on, scrolling re-docks it, a change of file editor selection closes it, and closing it
 * saves its content width for the next popup.
 */
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileEditorManagerAdapter;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.wm.impl.IdeGlassPaneImpl;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.WindowResizeListener;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.jetbrains.upsource.idea.discussions.BarUI;
import com.jetbrains.upsource.idea.discussions.EditorDiscussionData;
import com.jetbrains.upsource.idea.util.UtilKt;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscussionDetailsPopupProvider implements Disposable {
  /**
   * User-data key that init stores the provider under; calling init again on the same editor
   * replaces the stored provider.
   */
  private static final Key<DiscussionDetailsPopupProvider> KEY = Key.create("UPSOURCE_DISCUSSION_DETAILS_POPUP_PROVIDER");
  /**
   * Minimum content width in pixels; a popup is narrower only when the available editor width is
   * smaller.
   */
  private static final int MIN_COMPONENT_WIDTH = 250;

  @NotNull
  private final Project myProject;
  @NotNull
  private final Editor myEditor;
  /**
   * Notified in registration order; a listener is removed when the parent Disposable it was added
   * with is disposed.
   */
  private final List<MyPopupListener> myListeners = new ArrayList<MyPopupListener>();
  private final boolean myShowReviewId;

  /**
   * The popup on screen and the data it shows, or null when no popup is open.
   */
  private Pair<JBPopup, EditorDiscussionData> myOldPopupData;

  private DiscussionDetailsPopupProvider(@NotNull Project project, @NotNull Editor editor, boolean showReviewId) {
    myProject = project;
    myEditor = editor;
    myShowReviewId = showReviewId;
  }

  @NotNull
  public static DiscussionDetailsPopupProvider init(@NotNull final Project project, @NotNull Editor editor, boolean showReviewId) {
    final DiscussionDetailsPopupProvider provider = new DiscussionDetailsPopupProvider(project, editor, showReviewId);
    editor.putUserData(KEY, provider);
    return provider;
  }

  @Nullable
  public static DiscussionDetailsPopupProvider getInstance(@NotNull Editor editor) {
    return editor.getUserData(KEY);
  }

  public void addListener(@NotNull final MyPopupListener listener, @Nullable Disposable parent) {
    myListeners.add(listener);

    if (parent != null) {
      Disposer.register(parent, () -> myListeners.remove(listener));
    }
  }

  private void firePopupOpened() {
    for (MyPopupListener listener : myListeners) {
      listener.opened();
    }
  }

  private void firePopupClosed() {
    for (MyPopupListener listener : myListeners) {
      listener.closed();
    }
  }

  public void hidePopup() {
    // The field is cleared at once, so getEditedDiscussionData returns null even before the
    // popup's onClosed event runs.
    if (myOldPopupData != null) {
      myOldPopupData.getFirst().closeOk(null);
      myOldPopupData = null;
    }
  }

  public void showPopup(@NotNull EditorDiscussionData data, @Nullable final Runnable explicitClosingRunnable) {
    if (myOldPopupData != null) {
      // The field is not cleared here; it is overwritten below, and the old popup's onClosed sees
      // that it no longer matches and leaves the field alone.
      myOldPopupData.getFirst().closeOk(null);
    }

    final JBPopup popup = doShowPopup(data, explicitClosingRunnable);
    myOldPopupData = Pair.create(popup, data);
    // Fires as soon as the popup is built, which can be before it is visible, because showing
    // waits for the component's init callback.
    firePopupOpened();

    popup.addListener(new JBPopupAdapter() {
      @Override
      public void onClosed(LightweightWindowEvent event) {
        // another popup for another data may appear between pop-up removing and this event (to close the old one) processing in UI thread
        if (myOldPopupData != null && myOldPopupData.getFirst() == popup) {
          myOldPopupData = null;
        }

        // Fires for every popup that closes, including one replaced by a newer popup, so listeners
        // can get closed after the replacement's opened.
        firePopupClosed();
      }
    });
  }

  @Nullable
  public EditorDiscussionData getEditedDiscussionData() {
    return myOldPopupData != null ? myOldPopupData.getSecond() : null;
  }

  @NotNull
  private JBPopup doShowPopup(@NotNull final EditorDiscussionData data, @Nullable final Runnable explicitClosingRunnable) {
    // The component and the cancel callback need the popup, which is only built after the
    // component, so they reach it through this Ref.
    final Ref<JBPopup> popupRef = Ref.create();

    final DiscussionDetailsComponent component = new DiscussionDetailsComponent(myProject, myEditor, data.getRangeMarker(), myShowReviewId) {
      private static final long serialVersionUID = 8093972398797140840L;

      @Override
      protected void onClose() {
        JBPopup popupToClose = popupRef.get();
        if (popupToClose != null) {
          popupToClose.closeOk(null);
        }
        // Focus goes back to the editor text after the popup closes.
        myEditor.getContentComponent().requestFocus();
        if (explicitClosingRunnable != null) {
          explicitClosingRunnable.run();
        }
      }
    };
    JBPopup popup = UtilKt.createComponentPopupBuilder(component, component)
            .setBorderColor(new JBColor(Gray._180, Gray._110))
            .setCancelOnClickOutside(false)
            .setCancelOnWindowDeactivation(false)
            .setShowShadow(false)
            .setFocusable(true)
            .setRequestFocus(true)
            .setProject(myProject)
            .setMinSize(new Dimension(MIN_COMPONENT_WIDTH, -1))
            .setCancelCallback(() -> {
              // Update saved popup width on pop-up close
              JBPopup popupToClose = popupRef.get();
              if (popupToClose != null) {
                Dimension size = popupToClose.getSize();
                Insets insets = popupToClose.getContent().getInsets();
                // Saves the content width, which is the size minus the insets: a 400 px popup with
                // 1 px left and right insets stores 398. The callback returns true so the close
                // goes ahead.
                if (size != null && insets != null) {
                  JBInsets.removeFrom(size, insets);
                  BarUI.setSavedBarWidth(size.width);
                }
              }
              return true;
            })
            .createPopup();

    // Disposal chain of provider, then popup, then component: disposing the provider disposes the
    // open popup and its component.
    Disposer.register(this, popup);
    Disposer.register(popup, component);

    popupRef.set(popup);

    component.init(data.getDiscussion(), () -> {
      // The popup may already be disposed, for example when another popup replaced it, before the
      // component finishes init; it is then never shown.
      if (!popup.isDisposed()) {
        doShowPopup(popup, component);
      }
    });

    return popup;
  }

  private void doShowPopup(@NotNull JBPopup popup, @NotNull DiscussionDetailsComponent component) {
    // Shown first at the editor's top-left corner; adjustPopupBounds below moves and resizes it to
    // the docked position.
    popup.show(new RelativePoint(myEditor.getContentComponent(), new Point(0, 0)));

    JRootPane rootPane = popup.getContent().getRootPane();
    // A glass pane with a WindowResizeListener lets the user drag a 4 px left edge to resize; the
    // preprocessors are tied to the popup's lifetime.
    final IdeGlassPaneImpl glassPane = new IdeGlassPaneImpl(rootPane);
    rootPane.setGlassPane(glassPane);
    WindowResizeListener windowResizeListener = new WindowResizeListener(component, JBUI.insetsLeft(4), null);
    glassPane.addMousePreprocessor(windowResizeListener, popup);
    glassPane.addMouseMotionPreprocessor(windowResizeListener, popup);

    // The first placement uses the saved width, or -1 when none is saved, which means the popup's
    // current size is used.
    adjustPopupBounds(popup, BarUI.getSavedBarWidth(-1));
    component.requestFocus();

    // On scroll the width stays as the popup's current content width, so a width the user dragged
    // to is kept.
    final VisibleAreaListener visibleAreaListener = e -> adjustPopupBounds(popup, -1);
    myEditor.getScrollingModel().addVisibleAreaListener(visibleAreaListener);
    popup.addListener(new JBPopupAdapter() {
      @Override
      public void onClosed(LightweightWindowEvent event) {
        myEditor.getScrollingModel().removeVisibleAreaListener(visibleAreaListener);
      }
    });

    // The connection is bound to the popup, so the subscription ends when the popup is disposed.
    myProject.getMessageBus().connect(popup).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerAdapter() {
      @Override
      public void selectionChanged(@NotNull FileEditorManagerEvent e) {
        popup.closeOk(null);
      }
    });
  }

  private void adjustPopupBounds(@NotNull JBPopup popup, int initialWidth) {
    Pair<Point, Dimension> pair = computePopupPointAndSize(popup, initialWidth);
    Point point = new Point(pair.getFirst());
    // The point is computed in the coordinates of the editor content component and must be turned
    // into screen coordinates for setLocation.
    SwingUtilities.convertPointToScreen(point, myEditor.getContentComponent());
    popup.setLocation(point);
    popup.setSize(pair.getSecond());
  }

  @NotNull
  private Pair<Point, Dimension> computePopupPointAndSize(@NotNull JBPopup popup, int initialWidth) {
    Insets insets = popup.getContent().getInsets();

    Rectangle visibleArea = myEditor.getScrollingModel().getVisibleArea();
    int availableWidth = visibleArea.width - getVerticalScrollbarIndent(myEditor);
    // Example: visible width 1000 and scrollbar indent 15 give 985 available. With initialWidth
    // -1, a 300 px popup with 1 px side insets gives 298, and max(250, 298) is 298. Then min(298,
    // 985) is 298, and x is visibleArea.x + 687, which docks the popup right.
    int width = Math.min(Math.max(MIN_COMPONENT_WIDTH, initialWidth < 0 ? popup.getSize().width - insets.left - insets.right : initialWidth),
                         availableWidth);
    int x = visibleArea.x + availableWidth - width;
    Point point = new Point(x, visibleArea.y);
    // Height fills the visible area, minus a visible horizontal scrollbar and the top and bottom
    // insets.
    Dimension size = new Dimension(width, visibleArea.height - getHorizontalScrollbarHeight(myEditor) - insets.top - insets.bottom);
    return Pair.create(point, size);
  }

  private static int getVerticalScrollbarIndent(@NotNull final Editor editor) {
    JScrollPane scrollPane = ((EditorEx)editor).getScrollPane();
    // How far the vertical scrollbar reaches into the viewport's width, clamped to 0 when the
    // scrollbar lies outside it. The cast requires the editor to be an EditorEx.
    return Math.max(0, scrollPane.getViewport().getX() + scrollPane.getViewport().getWidth() - scrollPane.getVerticalScrollBar().getX());
  }

  private static int getHorizontalScrollbarHeight(@NotNull final Editor editor) {
    JScrollPane scrollPane = ((EditorEx)editor).getScrollPane();
    JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
    // A hidden horizontal scrollbar takes up no height.
    return scrollBar.isVisible() ? scrollBar.getHeight() : 0;
  }

  @Override
  public void dispose() {
    // nothing to do now
  }

  /**
   * Callbacks that addListener registers; showPopup and the popup's onClosed handler fire them.
   */
  public interface MyPopupListener {
    void opened();
    void closed();
  }
}
