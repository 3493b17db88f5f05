// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.ui.frame;

import com.intellij.openapi.project.Project;
import com.intellij.vcs.log.VcsFullCommitDetails;
import java.util.Date;
import java.util.Set;

public class CommitPresentationUtil {
  public static class CommitPresentation {
    private final String myText;

    CommitPresentation(String text) { myText = text; }

    public String getText() { return myText; }
  }

  /**
   * Ignores unresolvedHashes, which the IDE's version fills with message hashes it could not
   * resolve.
   */
  public static CommitPresentation buildPresentation(Project project, VcsFullCommitDetails commit, Set<String> unresolvedHashes) {
    return new CommitPresentation("<html>" + escape(commit.getFullMessage()).replace("\n", "<br>") + "<br><br>" + commit.getId().asString() + " " +
                                  escape(commit.getAuthor().getName()) + ", " + new Date(commit.getAuthorTime()) + "</html>");
  }

  private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
