/*
 * Attaches a discussion bar controller to an editor through the editor's user data, so later code
 * can find it from the editor alone. The constructor registers the instance and creates an owned
 * InEditorDiscussionsList, whose disposal is tied to the bar. setDiscussions drops drafts, orders
 * the rest by the start of their text range and hands the result to that list. The bar width is
 * kept in application-level properties, apart from any instance.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussion;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BarUI implements Disposable {
  private static final String BAR_WIDTH_PROPERTY = "UPSOURCE_DISCUSSIONS_BAR_WIDTH";
  private static final Key<BarUI> BAR_COMPONENT_KEY = Key.create("UPSOURCE_BAR_COMPONENT");

  @NotNull private final Editor myEditor;
  @NotNull private final InEditorDiscussionsList myDiscussionsList;

  private BarUI(@NotNull Editor editor) {
    myEditor = editor;
    // Storing itself before anything else is what makes get(editor) return this instance; a second
    // init on the same editor replaces the earlier entry.
    myEditor.putUserData(BAR_COMPONENT_KEY, this);
    myDiscussionsList = new InEditorDiscussionsList();
    // Disposing the bar disposes the list, even though dispose() here does nothing.
    Disposer.register(this, myDiscussionsList);
    // Gives the list a defined empty state before any caller supplies real data.
    setDiscussions(Collections.emptyList());
  }

  @NotNull
  public static BarUI init(@NotNull Editor editor) {
    final BarUI barUI = new BarUI(editor);
    return barUI;
  }

  @NotNull
  public InEditorDiscussionsList getDiscussionsList() {
    return myDiscussionsList;
  }

  public void setDiscussions(@NotNull Collection<EditorDiscussionData> discussions) {
    List<EditorDiscussionData> list = ContainerUtil.filter(discussions, it -> !(it.getDiscussion() instanceof DraftDiscussion));
    // Orders by the start offset of each text range, and a discussion with no range counts as -1,
    // so it sorts first: starts 10, 3 and none become none, 3, 10.
    list = ContainerUtil.sorted(list, (data1, data2) -> {
      final TextRange textRange1 = data1.getDiscussion().getTextRange();
      final Integer startOffset1 = textRange1 != null ? textRange1.getStartOffset() : null;
      final TextRange textRange2 = data2.getDiscussion().getTextRange();
      final Integer startOffset2 = textRange2 != null ? textRange2.getStartOffset() : null;
      return Comparing.compare(toPrimitiveInt(startOffset1), toPrimitiveInt(startOffset2));
    });
    myDiscussionsList.setDiscussions(list);
  }

  /**
   * Maps a missing offset to -1, below any real offset, so the comparator never compares nulls.
   */
  private static int toPrimitiveInt(Integer i) {
    return i == null ? -1 : i.intValue();
  }

  @Nullable
  public static BarUI get(@NotNull Editor editor) {
    // Null for editors on which init was never called.
    return editor.getUserData(BAR_COMPONENT_KEY);
  }

  @Override
  public void dispose() {}

  @NotNull
  public Editor getEditor() {
    return myEditor;
  }

  /**
   * Falls back to the given default when no width has been stored yet.
   */
  public static int getSavedBarWidth(int defaultBarWidth) {
    return PropertiesComponent.getInstance().getInt(BAR_WIDTH_PROPERTY, defaultBarWidth);
  }

  public static void setSavedBarWidth(int value) {
    PropertiesComponent.getInstance().setValue(BAR_WIDTH_PROPERTY, Integer.toString(value));
  }
}
