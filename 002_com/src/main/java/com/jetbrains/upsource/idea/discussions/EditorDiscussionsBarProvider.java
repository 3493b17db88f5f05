/*
 * Shows discussion markers in editors: one line highlighter per line that has a discussion,
 * optional gutter icons, and an exact-range highlight on the discussion whose details popup is
 * open. discussionsChanged creates the bar lazily for a selected text editor, then pushes that
 * editor's discussion data into the bar and into the line markers. Document edits reach
 * handleDocumentChange, either straight from the bar's document listener or, for bulk updates,
 * once the update has finished. handleDocumentChange posts a marker redraw to run later and
 * schedules a debounced reload from the cache on a pooled thread. Line highlighters are kept per
 * editor under a user-data key, so each redraw can first remove the set it drew last time.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.ex.DocumentBulkUpdateListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.upsource.idea.configuration.UpsourceColors;
import com.jetbrains.upsource.idea.discussions.details.DiscussionDetailsPopupProvider;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;
import com.jetbrains.upsource.idea.util.Util;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorDiscussionsBarProvider extends UpsourceProjectService {
  /**
   * Maps a zero-based document line to the single line highlighter drawn on it; updateLineMarkers
   * replaces the whole map on each call and stores null when the document has no lines.
   */
  private static final Key<TIntObjectHashMap<RangeHighlighter>> EDITOR_DISCUSSION_HIGHLIGHTERS_KEY =
      Key.create("UPSOURCE_EDITOR_DISCUSSION_HIGHLIGHTERS_KEY");
  /**
   * Per-editor alarm used to debounce cache reloads; it is created on the first document change
   * and has the bar as its parent, so it is disposed together with the bar.
   */
  private static final Key<Alarm> RELOADING_DISCUSSIONS_FROM_CACHE_ALARM_KEY =
      Key.create("UPSOURCE_RELOADING_DISCUSSIONS_FROM_CACHE_ALARM_KEY");

  protected EditorDiscussionsBarProvider(Project project) {
    super(project);
  }

  @Override
  public void initialize() {
    // Each notification carries the editor whose discussions changed.
    DiscussionsManager.getInstance(myProject).addListener(this::discussionsChanged);

    // Connecting with this service as parent disposable ends the subscription when the service is
    // disposed.
    MessageBusConnection connection = myProject.getMessageBus().connect(this);
    connection.subscribe(DocumentBulkUpdateListener.TOPIC, new DocumentBulkUpdateListener.Adapter() {
      @Override
      public void updateFinished(@NotNull Document doc) {
        // The bar's own document listener ignores events during a bulk update, so this is the
        // single catch-up after one; only the first text editor showing the document is refreshed.
        if (!ApplicationManager.getApplication().isDispatchThread()) {
          return;
        }
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(myProject);
        Arrays.stream(fileEditorManager.getAllEditors())
            .filter(fileEditor -> fileEditor instanceof TextEditor)
            .map(fileEditor -> ((TextEditor)fileEditor).getEditor())
            .filter(candidateEditor -> doc.equals(candidateEditor.getDocument()))
            .findFirst()
            .ifPresent(editor -> handleDocumentChange(myProject, editor));
      }
    });
  }

  @NotNull
  public static EditorDiscussionsBarProvider getInstance(@NotNull Project project) {
    EditorDiscussionsBarProvider result = ServiceManager.getService(project, EditorDiscussionsBarProvider.class);
    return result;
  }

  /**
   * Builds the bar for the editor and redraws the selection marker whenever the details popup
   * opens or closes. It also listens for document edits for as long as the bar lives. The
   * additional editor receives only selection highlights and gutter icons, never line
   * highlighters. Only whether contextReviewId is null reaches the popup provider.
   */
  @NotNull
  public static BarUI doInitBarComponent(@NotNull final Project project, @NotNull final Editor editor,
                                         @Nullable final Editor additionalEditor, @Nullable String contextReviewId) {
    BarUI barUI = BarUI.init(editor);

    final InEditorDiscussionsList discussionsList = barUI.getDiscussionsList();
    final MyDiscussionsListComponentListener discussionsListComponentListener =
        new MyDiscussionsListComponentListener(editor, additionalEditor, discussionsList);

    final DiscussionDetailsPopupProvider popupProvider = DiscussionDetailsPopupProvider.init(project, editor, contextReviewId == null);
    // The popup provider is disposed together with the bar.
    Disposer.register(barUI, popupProvider);
    popupProvider.addListener(
        new DiscussionDetailsPopupProvider.MyPopupListener() {
          @Override
          public void opened() {
            discussionsListComponentListener.updateSelectionMarker();
          }

          @Override
          public void closed() {
            discussionsListComponentListener.updateSelectionMarker();
          }
        },
        discussionsList);

    editor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      public void documentChanged(@NotNull final DocumentEvent e) {
        final Document document = e.getDocument();
        // Skipping bulk updates avoids one redraw per change; the bulk-update listener in
        // initialize covers them once the update has finished.
        if (document instanceof DocumentEx && ((DocumentEx) document).isInBulkUpdate()) return;

        handleDocumentChange(project, editor);
      }
    }, barUI);

    return barUI;
  }

  /**
   * Runs later through Util.invokeLater and returns early if the editor has no bar or the bar has
   * been disposed. The markers are redrawn at once from the data the bar already holds. The cache
   * reload is then debounced: three keystrokes 100 ms apart cancel the earlier requests, so a
   * single reload runs 300 ms after the last keystroke.
   */
  public static void handleDocumentChange(@NotNull Project project, @NotNull Editor editor) {
    Util.invokeLater(() -> {
      BarUI barUI = BarUI.get(editor);
      if (barUI == null || Disposer.isDisposed(barUI)) return;

      Alarm myUpdateDiscussionsFromCacheAlarm = editor.getUserData(RELOADING_DISCUSSIONS_FROM_CACHE_ALARM_KEY);
      if (myUpdateDiscussionsFromCacheAlarm == null) {
        myUpdateDiscussionsFromCacheAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, barUI);
        editor.putUserData(RELOADING_DISCUSSIONS_FROM_CACHE_ALARM_KEY, myUpdateDiscussionsFromCacheAlarm);
      }

      // The range markers have already moved with the edit, so the lines can be redrawn before the
      // reload.
      updateLineMarkers(barUI);

      final VirtualFile vFile = Util.getVirtualFileFromEditor(project, editor);
      if (vFile == null || myUpdateDiscussionsFromCacheAlarm.isDisposed()) return;

      // debounce reloading from cache while the document keeps changing
      myUpdateDiscussionsFromCacheAlarm.cancelAllRequests();
      final Alarm finalMyUpdateDiscussionsFromCacheAlarm = myUpdateDiscussionsFromCacheAlarm;
      finalMyUpdateDiscussionsFromCacheAlarm.addRequest(
          () -> DiscussionsManager.getInstance(project).reloadDiscussionsFromCache(editor, vFile), 300);
    });
  }

  /**
   * Groups discussions by the line where their range marker starts and gives each line one
   * renderer that holds all of its discussions. Only lines that already have a highlighter from
   * updateLineMarkers get an icon, so this must run after it. Nothing happens when the editor has
   * no highlighter map.
   */
  private static void updateGutterIconRenderers(@NotNull Editor editor, boolean isAdditionalEditor,
                                                @NotNull final Collection<EditorDiscussionData> discussionDataList,
                                                @Nullable final Object selectedDiscussionId) {
    Util.assertDispatchThread();
    final TIntObjectHashMap<RangeHighlighter> lineNumber2Highlighter = getLineNumber2Highlighter(editor);
    if (lineNumber2Highlighter == null) return;

    final TIntObjectHashMap<List<EditorDiscussionData>> lineNumber2DiscussionList = new TIntObjectHashMap<>();
    // A value of -1 marks no line as selected; if the selected id were found on several
    // discussions, the last one seen wins.
    int selectedLineNumber = -1;
    for (final EditorDiscussionData discussionData : discussionDataList) {
      RangeMarker rangeMarker = isAdditionalEditor ? discussionData.getRangeMarkerInAdditionalEditor() : discussionData.getRangeMarker();
      final int startOffset = rangeMarker == null ? -1 : rangeMarker.getStartOffset();
      // Discussions without a range marker, or whose start lies past the end of the text, are
      // skipped; an offset equal to the text length is allowed and maps to the last line.
      if (startOffset < 0 || startOffset > editor.getDocument().getTextLength()) {
        continue;
      }
      final int lineNumber = editor.getDocument().getLineNumber(startOffset);

      // A null selectedDiscussionId never matches here, so every line is rendered as unselected.
      if (discussionData.getDiscussion().getDiscussionId().equals(selectedDiscussionId)) {
        selectedLineNumber = lineNumber;
      }

      List<EditorDiscussionData> discussionList = lineNumber2DiscussionList.get(lineNumber);
      if (discussionList == null) {
        discussionList = new ArrayList<>();
        lineNumber2DiscussionList.put(lineNumber, discussionList);
      }
      discussionList.add(discussionData);
    }

    final int finalSelectedLineNumber = selectedLineNumber;
    lineNumber2DiscussionList.forEachEntry((lineNumber, discussionsOnLineList) -> {
      RangeHighlighter rangeHighlighter = lineNumber2Highlighter.get(lineNumber);
      if (rangeHighlighter != null) {
        boolean selected = lineNumber == finalSelectedLineNumber;
        DiscussionGutterIconRenderer rendered =
            new DiscussionGutterIconRenderer(discussionsOnLineList, selected);
        rangeHighlighter.setGutterIconRenderer(rendered);
        rangeHighlighter.setErrorStripeTooltip(rendered.getStripeTooltip());
      }

      // Returning true makes the Trove iteration go on to the next entry.
      return true;
    });
  }

  /**
   * Acts only when the editor is shown in a currently selected text editor. The bar is created on
   * demand, and its disposal is tied to that text editor. If the editor carries no
   * EditorDiscussions, the bar may still be created but its data and markers are left unchanged.
   */
  private void discussionsChanged(@NotNull Editor editor) {
    if (myProject.isDisposed()) return;

    TextEditor textEditor = null;
    final FileEditor[] selectedEditors = FileEditorManager.getInstance(myProject).getSelectedEditors();
    for (FileEditor fileEditor : selectedEditors) {
      if (fileEditor instanceof TextEditor) {
        TextEditor te = (TextEditor) fileEditor;
        if (editor.equals(te.getEditor())) textEditor = te;
      }
    }
    if (textEditor == null) return;

    BarUI barUI = BarUI.get(editor);
    if (barUI == null) {
      barUI = doInitBarComponent(myProject, editor, null, null);
      Disposer.register(textEditor, barUI);
    }

    EditorDiscussions discussions = EditorDiscussions.Companion.getFrom(editor);
    if (discussions != null) {
      Collection<EditorDiscussionData> discussionDatas = discussions.getDiscussionMap().values();
      barUI.setDiscussions(discussionDatas);
      // The same data is passed straight in, rather than read back from the bar.
      updateLineMarkers(barUI, discussionDatas);
    }
  }

  /**
   * Only selected editors that already have a bar are redrawn, each one from the discussions its
   * bar currently holds.
   */
  public void updateLineMarkersInAllEditors() {
    for (FileEditor fileEditor : FileEditorManager.getInstance(myProject).getSelectedEditors()) {
      if (fileEditor instanceof TextEditor) {
        Editor editor = ((TextEditor) fileEditor).getEditor();
        BarUI barUI = BarUI.get(editor);
        if (barUI != null) updateLineMarkers(barUI);
      }
    }
  }

  /**
   * Redraws the main editor from the bar's own copy of its discussion list.
   */
  public static void updateLineMarkers(@NotNull BarUI barUI) {
    updateLineMarkers(barUI, barUI.getDiscussionsList().getDiscussions());
  }

  public static void updateLineMarkers(@NotNull BarUI barUI, @NotNull Collection<EditorDiscussionData> discussions) {
    updateLineMarkers(barUI.getEditor(), false, discussions);
  }

  public static void updateLineMarkers(@NotNull final Editor editor,
                                       final boolean isAdditionalEditor,
                                       @NotNull final Collection<EditorDiscussionData> collection) {
    Util.assertDispatchThread();
    final TIntObjectHashMap<RangeHighlighter> oldLine2Highlighter = getLineNumber2Highlighter(editor);
    if (oldLine2Highlighter != null) {
      // Removing the old set before adding the new one keeps markers for moved or deleted
      // discussions from lingering.
      oldLine2Highlighter.forEachValue(highlighter -> {
        editor.getMarkupModel().removeHighlighter(highlighter);
        return true;
      });
    }

    TIntObjectHashMap<RangeHighlighter> newLine2Highlighter = null;
    // With no lines the stored map stays null, so the next call has nothing to remove.
    if (editor.getDocument().getLineCount() > 0) {
      newLine2Highlighter = new TIntObjectHashMap<>();

      for (final EditorDiscussionData discussionData : collection) {
        RangeMarker rangeMarker =
            isAdditionalEditor ? discussionData.getRangeMarkerInAdditionalEditor() : discussionData.getRangeMarker();
        final int startOffset = rangeMarker == null ? -1 : rangeMarker.getStartOffset();
        if (startOffset < 0 || startOffset > editor.getDocument().getTextLength()) {
          continue;
        }

        // Attributes come from the global color scheme, so a scheme change shows up at the next
        // redraw.
        TextAttributes attributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(UpsourceColors.FILE_DISCUSSION_KEY);
        final int lineNumber = editor.getDocument().getLineNumber(startOffset);
        // one highlighter per line; an extra one would never be removed
        if (newLine2Highlighter.containsKey(lineNumber)) {
          continue;
        }
        RangeHighlighter rangeHighlighter =
            editor.getMarkupModel()
                .addLineHighlighter(lineNumber, 3000, attributes);

        newLine2Highlighter.put(lineNumber, rangeHighlighter);
      }
    }
    editor.putUserData(EDITOR_DISCUSSION_HIGHLIGHTERS_KEY, newLine2Highlighter);

    // Passing null as the selection means that a redraw from here marks no line as selected until
    // updateSelectionMarker runs again.
    boolean renderIcons = ToggleShowDiscussionMarkersGloballyAction.Companion.isSelected();
    if (renderIcons) {
      updateGutterIconRenderers(editor, isAdditionalEditor, collection, null);      
    }
  }

  /**
   * Null before the first marker update, and after an update on a document with no lines.
   */
  @Nullable
  public static TIntObjectHashMap<RangeHighlighter> getLineNumber2Highlighter(@NotNull Editor editor) {
    return editor.getUserData(EDITOR_DISCUSSION_HIGHLIGHTERS_KEY);
  }

  /**
   * Tracks the exact-range highlights drawn for the discussion open in the details popup, in the
   * main editor and optionally in the additional one. Each pair keeps its editor because the
   * highlighter belongs to that editor's markup model.
   */
  private static class MyDiscussionsListComponentListener {
    private final Editor myEditor;
    private final InEditorDiscussionsList myDiscussionsList;
    private final List<Pair<Editor, RangeHighlighter>> myHighlighters;
    private final Editor myAdditionalEditor;

    public MyDiscussionsListComponentListener(@NotNull Editor editor, @Nullable Editor additionalEditor,
                                              @NotNull InEditorDiscussionsList discussionsList) {
      myHighlighters = new ArrayList<>();
      myEditor = editor;
      myAdditionalEditor = additionalEditor;
      myDiscussionsList = discussionsList;
    }

    /**
     * Clears the previous selection highlights first, so at most one discussion is highlighted in
     * each editor. The discussion being edited in the popup is then highlighted, and the gutter
     * icons are re-rendered with its id as the selection.
     */
    private void updateSelectionMarker() {
      if (!myHighlighters.isEmpty()) {
        for (Pair<Editor, RangeHighlighter> pair : myHighlighters) {
          pair.getFirst().getMarkupModel().removeHighlighter(pair.getSecond());
        }
        myHighlighters.clear();
      }

      final DiscussionDetailsPopupProvider popupProvider = DiscussionDetailsPopupProvider.getInstance(myEditor);
      final EditorDiscussionData editedDiscussionData = popupProvider == null ? null : popupProvider.getEditedDiscussionData();

      if (editedDiscussionData != null) {
        final RangeMarker rangeMarker = editedDiscussionData.getRangeMarker();
        final int startOffset = rangeMarker == null ? -1 : rangeMarker.getStartOffset();
        final int endOffset = rangeMarker == null ? -1 : rangeMarker.getEndOffset();

        RangeMarker rangeMarkerInAdditionalEditor = editedDiscussionData.getRangeMarkerInAdditionalEditor();
        final int startOffsetAdditional = rangeMarkerInAdditionalEditor == null ? -1 : rangeMarkerInAdditionalEditor.getStartOffset();
        final int endOffsetAdditional = rangeMarkerInAdditionalEditor == null ? -1 : rangeMarkerInAdditionalEditor.getEndOffset();

        // Only a non-empty range inside the document is drawn; for example, start 10 and end 10 is
        // skipped.
        if (startOffset >= 0 && endOffset > startOffset && endOffset <= myEditor.getDocument().getTextLength()) {
          addSelectedDiscussionHighlighter(myEditor, new TextRange(startOffset, endOffset));
        }
        // The additional editor uses the discussion's second range marker and is checked against
        // its own document length.
        if (myAdditionalEditor != null && startOffsetAdditional >= 0 &&
            endOffsetAdditional > startOffsetAdditional && endOffsetAdditional <= myAdditionalEditor.getDocument().getTextLength()) {
          addSelectedDiscussionHighlighter(myAdditionalEditor, new TextRange(startOffsetAdditional, endOffsetAdditional));
        }
      }

      boolean renderIcons = ToggleShowDiscussionMarkersGloballyAction.Companion.isSelected();
      if (renderIcons) {
        Object selectedDiscussionId =
            editedDiscussionData != null ? editedDiscussionData.getDiscussion().getDiscussionId() : null;
        // When no discussion is open in the popup, the id is null, which renders every icon as
        // unselected.
        updateGutterIconRenderers(myEditor, false, myDiscussionsList.getDiscussions(), selectedDiscussionId);
        if (myAdditionalEditor != null) {
          updateGutterIconRenderers(myAdditionalEditor, true, myDiscussionsList.getDiscussions(), selectedDiscussionId);
        }
      }
    }

    private void addSelectedDiscussionHighlighter(@NotNull Editor editor, @NotNull TextRange textRange) {
      TextAttributes textattributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(UpsourceColors.FILE_DISCUSSION_SELECTED_KEY);
      final RangeHighlighter highlighter =
          editor.getMarkupModel()
              .addRangeHighlighter(textRange.getStartOffset(), textRange.getEndOffset(), 5999, textattributes,
                                   HighlighterTargetArea.EXACT_RANGE);
      // Recording the highlighter lets the next updateSelectionMarker remove it.
      myHighlighters.add(Pair.create(editor, highlighter));
    }
  }
}
