// Stand-in review server: the projects, one per Git repository named on the command line.
package review.server;

import com.jetbrains.upsource.idea.client.FullProjectDescriptor;

import java.util.ArrayList;
import java.util.List;

public final class Projects {
  private final ReviewServer myServer;

  /** Sent as the client's UpsourceProjectDescriptorImpl. */
  static final class Project {
    String projectId;
    String projectName;
    String headHash;
  }

  Projects(ReviewServer server) { myServer = server; }

  /** Review ids of a project look like "DEMO-CR-12". */
  static String reviewIdPattern(String projectId) { return projectId.toUpperCase() + "-CR-{}"; }

  public List<Project> loadProjectDescriptors(Call c) {
    List<Project> result = new ArrayList<>();
    for (String projectId : myServer.myRepos.keySet()) result.add(project(projectId));
    return result;
  }

  public Project loadProjectInfo(Call c) { return project(c.str("projectId")); }

  public FullProjectDescriptor loadFullProjectInfo(Call c) {
    String projectId = c.str("projectId");
    FullProjectDescriptor d = new FullProjectDescriptor();
    d.projectId = projectId;
    d.defaultBranch = Git.run(myServer.repo(projectId), "symbolic-ref", "--short", "HEAD").trim();
    d.codeReviewIdPattern = reviewIdPattern(projectId);
    d.issueTrackerConnections = d.externalLinks = List.of();
    // connected to GitHub or GitLab when the repository has a remote there
    String remotes = Git.run(myServer.repo(projectId), "remote", "-v");
    d.connectedToGithub = remotes.contains("github");
    d.connectedToGitlab = remotes.contains("gitlab");
    return d;
  }

  private Project project(String projectId) {
    Project p = new Project();
    p.projectId = p.projectName = projectId;
    p.headHash = Git.run(myServer.repo(projectId), "rev-parse", "HEAD").trim();
    return p;
  }
}
