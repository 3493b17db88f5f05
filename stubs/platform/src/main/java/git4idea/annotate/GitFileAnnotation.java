// Stand-in for the IDE host's API: a file's annotation, read by git blame.
package git4idea.annotate;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.changes.TextRevisionNumber;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The commit, author and date of each line of the file on disk; lines not committed yet have none. */
public class GitFileAnnotation implements FileAnnotation {
  public record Line(String hash, String author, Date date) { }

  private final List<Line> myLines = new ArrayList<>();

  public GitFileAnnotation(Project project, VirtualFile file) throws VcsException {
    String hash = null, author = null;
    long time = 0;
    for (String s : GitUtil.git(ProjectLevelVcsManager.getInstance(project).getVcsRootFor(file), "blame", "--line-porcelain", "--", file.getPath()).split("\n")) {
      if (s.startsWith("\t")) myLines.add(hash.matches("0+") ? null : new Line(hash, author, new Date(time * 1000)));
      else if (s.startsWith("author ")) author = s.substring(7);
      else if (s.startsWith("author-time ")) time = Long.parseLong(s.substring(12));
      else if (s.matches("[0-9a-f]{40} .*")) hash = s.substring(0, 40);
    }
  }

  /** The line's annotation, null for a line out of range or not committed. */
  public Line getLine(int lineNumber) { return lineNumber >= 0 && lineNumber < myLines.size() ? myLines.get(lineNumber) : null; }

  public int getLineCount() { return myLines.size(); }

  @Override
  public VcsRevisionNumber getLineRevisionNumber(int lineNumber) {
    Line line = getLine(lineNumber);
    return line == null ? null : new TextRevisionNumber(line.hash());
  }

  @Override
  public Date getLineDate(int lineNumber) {
    Line line = getLine(lineNumber);
    return line == null ? null : line.date();
  }
}
