// Stand-in review server: runs the git command in a project's repository.
package review.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Git {
  static String run(File repo, String... args) {
    return runWithInput(repo, null, args);
  }

  /** Whether git succeeds (exits with 0), for its yes-or-no questions. */
  static boolean test(File repo, String... args) {
    try {
      run(repo, args);
      return true;
    }
    catch (RpcError e) {
      return false;
    }
  }

  /** Runs git with the given standard input; a failure becomes an error of the call. */
  static String runWithInput(File repo, String input, String... args) {
    List<String> command = new ArrayList<>(List.of("git", "-C", repo.getPath()));
    command.addAll(List.of(args));
    try {
      Process process = new ProcessBuilder(command).start();
      try (var in = process.getOutputStream()) {
        if (input != null) in.write(input.getBytes(StandardCharsets.UTF_8));
      }
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) throw new RpcError(500, 500, String.join(" ", args) + ": " + err.trim());
      return out;
    }
    catch (IOException | InterruptedException e) {
      throw new RpcError(500, 500, "git: " + e);
    }
  }
}
