// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcsUtil;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class VcsUtil {
  public static FilePath getFilePath(VirtualFile file) { return new LocalFilePath(file.getPath(), file.isDirectory()); }

  public static VirtualFile getVcsRootFor(Project project, FilePath file) { return ProjectLevelVcsManager.getInstance(project).getVcsRootFor(file); }

  /** Runs a VCS program (git, hg, svn) in a folder and returns its output; a failing exit becomes a VcsException with its error text. */
  public static String execute(File dir, String... command) throws VcsException {
    // The IDE's VcsUtil has no execute method; its VCS plug-ins run their programs through their
    // own command handlers.
    try {
      ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
      builder.environment().put("GIT_TERMINAL_PROMPT", "0");
      builder.environment().put("HGPLAIN", "1");
      Process process = builder.start();
      CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> {
        try { return process.getErrorStream().readAllBytes(); } catch (IOException e) { return new byte[0]; }
      });
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) throw new VcsException(String.join(" ", command) + ": " + new String(err.join(), StandardCharsets.UTF_8).trim());
      return out;
    }
    catch (IOException e) {
      throw new VcsException(e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new VcsException(e);
    }
  }
}
