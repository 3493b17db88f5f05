// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Links a frame "at pkg.Cls.m(File.java:N)" to line N of the package's File.java in the project's content, when it is there. */
public class ExceptionFilter implements Filter {
  private static final Pattern FRAME = Pattern.compile("\\bat ((?:[\\w$]+\\.)*)[\\w$]+\\.[\\w$<>]+\\(([^():]+):(\\d+)\\)");
  private final Project myProject;

  public ExceptionFilter(GlobalSearchScope scope) { myProject = scope.getProject(); }

  @Override
  public Result applyFilter(String line, int entireLength) {
    Matcher frame = FRAME.matcher(line);
    if (!frame.find()) return null;
    Path path = Path.of(frame.group(1).replace('.', '/'), frame.group(2));
    List<File> found = new ArrayList<>();
    // Walks the content roots on disk for the package path and file name and takes the first hit;
    // the IDE's filter resolves the class within the given scope.
    for (VirtualFile root : ProjectRootManager.getInstance(myProject).getContentRoots()) {
      FileUtil.processFilesRecursively(new File(root.getPath()), f -> !(f.isFile() && f.toPath().endsWith(path) && found.add(f)));
    }
    if (found.isEmpty()) return null;
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(found.get(0).getPath());
    int lineInFile = Integer.parseInt(frame.group(3)) - 1;
    return new Result(project -> new OpenFileDescriptor(project, file, lineInFile, 0).navigate(true));
  }
}
