package com.jetbrains.upsource.idea.analyzeStacktrace;

import com.intellij.ide.DataManager;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens files from the Analyze Stacktrace console in the revision they were referenced in,
 * or in their current local version.
 */
public class OpenFilesInRevisionsManager {
  //Files fetched from Upsource, keyed by "revisionId:fullPath".
  //A null value means the file could not be loaded.
  private final Map<String, LightVirtualFile> myLoadedFiles = new HashMap<String, LightVirtualFile>();
  //If file is now loading from Upsource, the key of it placed into Map.
  //If second request for the same file comes while it is still loading, no new task runs
  private final Map<String, FileRevisionRequest> myPendingRequests = new HashMap<String, FileRevisionRequest>();
  private final Project myProject;
  private final String myProjectId;
  private final AnalyzeStacktraceConsolePanel myPanel;

  public OpenFilesInRevisionsManager(@NotNull Project project, @NotNull String projectId, @NotNull AnalyzeStacktraceConsolePanel panel) {
    myProject = project;
    myProjectId = projectId;
    myPanel = panel;
  }

  /**
   * Opens a fetched revision file. If the local copy can be matched, it opens either that copy or
   * the revision, as the navigation mode decides. If it cannot be matched, it always opens the
   * revision.
   */
  private void doOpen(@NotNull String fullPath, @Nullable final LightVirtualFile file, final int lineInFile, @NotNull NavigationMode navigationMode) {
    Util.assertDispatchThread();
    if (file == null || myProject.isDisposed()) return;
    final Runnable interpolated = openInterpolatedRunnable(fullPath, file, lineInFile);
    if (interpolated == null) {
      openInHistory(file, lineInFile);
      return;
    }
    if (navigationMode == NavigationMode.ASK) {
      AnAction openInterpolatedAction = new DumbAwareAction("Current version") {
        @Override
        public void actionPerformed(final AnActionEvent e) {
          interpolated.run();
        }
      };
      AnAction openInHistoryAction = new DumbAwareAction("In history") {
        @Override
        public void actionPerformed(final AnActionEvent e) {
          openInHistory(file, lineInFile);
        }
      };

      DefaultActionGroup actionGroup = new DefaultActionGroup(openInterpolatedAction, openInHistoryAction);

      ListPopup popup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionGroup,
                                                                            DataManager.getInstance().getDataContext(myPanel.getEditor().getComponent()),
                                                                            null,
                                                                            false);
      popup.showInBestPositionFor(myPanel.getEditor());
    }
    else if (navigationMode == NavigationMode.CURRENT) {
      interpolated.run();
    }
    else if (navigationMode == NavigationMode.HISTORY) {
      openInHistory(file, lineInFile);
    }
  }

  @Nullable
  private Runnable openInterpolatedRunnable(@NotNull String fullPath, @NotNull final LightVirtualFile inRevisionFile, final int lineInFile) {
    final UpsourceProjectSettings upsourceProjectSettings = UpsourceProjectSettings.getInstance(myProject);
    if (upsourceProjectSettings == null) return null;

    String localPath = upsourceProjectSettings.computePathByFileId(fullPath);
    if (localPath == null) return null;

    final VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(localPath);
    if (localFile == null) return null;

    final Document localDocument = FileDocumentManager.getInstance().getDocument(localFile);
    if (localDocument == null) return null;

    final String oldText = inRevisionFile.getContent().toString();
    // Take the 1-based line lineInFile as the 0-based line lineInFile - 1. Start at its first
    // character and move forward past leading whitespace. For example, for line 3 of "a\nb\n  c\n"
    // the scan starts at offset 4 and stops at offset 6, on "c".
    final int oldLineStart = skipWhitespaces(oldText, StringUtil.lineColToOffset(oldText, lineInFile -1 , 0), true);
    // Take the offset just before the start of the next line, which is normally the line's
    // newline. Scan backward past trailing whitespace, so the range covers only the line's
    // non-blank text.
    final int oldLineEnd = skipWhitespaces(oldText, StringUtil.lineColToOffset(oldText, lineInFile , 0) - 1, false);
    TextRange oldTextRange = new TextRange(oldLineStart, oldLineEnd);

    // Map the trimmed range from the revision text onto the current local text. Null means no
    // match was found, and then only the history view is offered.
    TextRange newTextRange = DiscussionsUtil.interpolateTextRange(oldTextRange, oldText, localDocument.getText(), false);
    if (newTextRange == null) return null;

    return () -> {
      new OpenFileDescriptor(myProject, localFile, newTextRange.getStartOffset()).navigate(true);
    };
  }

  private void openInHistory(@NotNull VirtualFile file, int lineInFile) {
    // OpenFileDescriptor takes a 0-based line, while lineInFile is 1-based.
    new OpenFileDescriptor(myProject, file, lineInFile - 1, 0).navigate(true);
  }

  /**
   * Skip whitespace chars in given text until first non-whitespace char.
   * <p>Method can be tuned for forward/backward direction</p>.
   *
   * @param text     target text
   * @param offset   base offset from which given text should be checked for white spaces
   * @param forward  flag that defines whether text should be checked left-to-right or right-to-left. <code>true</code> means
   *                 left-to-right, <code>false</code> means right-to-left
   * @return         offset of the first non-whitespace char found in the given direction, or the offset just past
   *                 the text bounds if there is none
   */
  private static int skipWhitespaces(@NotNull String text, int offset, boolean forward) {
    int i = offset;
    // The bounds check stops the scan just outside the text, at -1 or length, when only whitespace
    // remains in that direction.
    while (0 <= i && i < text.length() && Character.isWhitespace(text.charAt(i))) {
      if (forward) {
        i++;
      }
      else {
        i--;
      }
    }
    return i;
  }

  public void openFile(@NotNull final String fullPath, @NotNull final String revisionId, @NotNull final String presentableRevision,
                       final int lineInFile, @NotNull final NavigationMode navigationMode) {
    Util.assertDispatchThread();

    //check if file is already loaded
    final String mapKey = revisionId + ":" + fullPath;
    // Use containsKey rather than a null check on get. A null value records a failed load, and
    // doOpen then ignores it instead of fetching again.
    if (myLoadedFiles.containsKey(mapKey)) {
      doOpen(fullPath, myLoadedFiles.get(mapKey), lineInFile, navigationMode);
      return;
    }

    //we need check pending file only if we do loading the file for the first time
    // here. If request is loaded from cache above it surely was not pending.
    FileRevisionRequest newRequest = new FileRevisionRequest(lineInFile, navigationMode);
    // Only the first request for a key starts a fetch. Later requests replace the stored line and
    // mode, so the file opens with the most recent parameters once loading ends.
    if (myPendingRequests.put(mapKey, newRequest) != null) {
      //there are already pending request, we just update parameters beneath it.
      return;
    }

    AuthManager.getUpsourceConnector(myProject, result -> {
      final UpsourceConnector connector = (UpsourceConnector)result;
      if (connector == null) {
        // Without a connector, cache a null entry for this key. Later clicks on the same file and
        // revision then do nothing instead of asking for a connector again.
        myLoadedFiles.put(mapKey, null);
        myPendingRequests.remove(mapKey);
        return;
      }

      Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, UpsourceBundle.message("fetching.file.progress"), new SimpleTask() {
        @Override public void run() {
          String content = connector.getFileContent(myProjectId, revisionId, fullPath);
          final LightVirtualFile file = createVirtualFile(content, fullPath, presentableRevision);
          // Cache updates and navigation happen on the dispatch thread. Both maps are plain
          // HashMaps and are touched only from that thread.
          Util.invokeLaterIfNeeded(() -> {
            // A null file, meaning no content came back, is cached the same way as a failed
            // connector.
            myLoadedFiles.put(mapKey, file);
            // This holds the latest parameters stored by openFile while the fetch was running.
            FileRevisionRequest actualRequest = myPendingRequests.remove(mapKey);
            doOpen(fullPath, file, actualRequest.lineToOpen, actualRequest.navigationMode);
          });
        }
      });
    }, ProgressMode.BACKGROUND, true);
  }

  @Nullable
  private LightVirtualFile createVirtualFile(@Nullable String content, @NotNull String fullPath, @NotNull String presentableRevision) {
    if (content == null) return null;
    String fileName = PathUtil.getFileName(fullPath);
    String lightFileName = fileName + " (" + presentableRevision + ")";
    // The file is named after the file and the revision, for example "Foo.java (abc123)". It is
    // typed as Java and made read-only.
    LightVirtualFile file = new LightVirtualFile(lightFileName, JavaFileType.INSTANCE, content);
    file.setWritable(false);
    return file;
  }

  /**
   * Holds the most recent line and mode asked for while a file is still being fetched.
   */
  private static final class FileRevisionRequest {
    public final int lineToOpen;
    public final NavigationMode navigationMode;

    public FileRevisionRequest(int lineToOpen, NavigationMode navigationMode) {
      this.lineToOpen = lineToOpen;
      this.navigationMode = navigationMode;
    }
  }

  public enum NavigationMode {
    CURRENT("current version"), HISTORY("history"), ASK("always ask");

    private final String myPresentableName;

    NavigationMode(String name) {
      myPresentableName = name;
    }

    @Override public String toString() {
      return myPresentableName;
    }

  }
}
