// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class ChangesUtil {
  public static FilePath getFilePath(Change change) {
    ContentRevision revision = change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision();
    return revision.getFile();
  }

  public static VirtualFile findValidParentAccurately(FilePath path) {
    for (FilePath p = path; p != null; p = p.getParentPath()) {
      VirtualFile file = p.getVirtualFile();
      if (file != null) return file;
    }
    return null;
  }

  public static VirtualFile[] getFilesFromChanges(Collection<Change> changes) {
    return changes.stream().map(Change::getVirtualFile).filter(Objects::nonNull).toArray(VirtualFile[]::new);
  }

  public static Navigatable[] getNavigatableArray(Project project, VirtualFile[] files) {
    // This stub turns every file into a navigatable that opens at offset 0, directories included.
    // The platform's version leaves directories out.
    return Arrays.stream(files).<Navigatable>map(f -> new Navigatable() {
      @Override
      public void navigate(boolean requestFocus) { new OpenFileDescriptor(project, f, 0).navigate(requestFocus); }

      @Override
      public boolean canNavigate() { return true; }
    }).toArray(Navigatable[]::new);
  }
}
