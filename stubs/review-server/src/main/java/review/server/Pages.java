// Stand-in review server: the plain HTML pages for the browser (agreement, sign-in, and the targets of the plug-in's links).
package review.server;

import java.util.Map;

/**
 * The real review server has a full web interface, but this stub serves plain HTML pages only for
 * the paths listed here. Any other path gets null, which the caller answers with a 404.
 */
final class Pages {
  private final ReviewServer myServer;

  Pages(ReviewServer server) { myServer = server; }

  /** Returns the page for a path (without the leading "/"), or null; postBody is non-null for a POST. */
  String page(String path, String postBody) {
    String[] parts = path.split("/", 4);
    if (path.isEmpty()) {
      StringBuilder projects = new StringBuilder();
      for (String projectId : myServer.myRepos.keySet()) projects.append("<li>").append(esc(projectId)).append("</li>");
      return html("Review server", "<p>User: " + esc(myServer.myUser) + "</p><ul>" + projects + "</ul><p><a href=\"/~eula\">End-user agreement</a></p>");
    }
    if (path.equals("~eula")) {
      if (postBody != null) myServer.myUsers.acceptEula();
      return myServer.myUsers.isEulaAccepted()
             ? html("End-user agreement", "<p>" + esc(myServer.myUser) + " has accepted the end-user agreement.</p>")
             : html("End-user agreement", "<p>Use this review server stand-in at your own risk; it keeps your data in its data folder.</p>" +
                                          "<form method=\"post\"><button type=\"submit\" name=\"accept\" value=\"yes\">Accept as " +
                                          esc(myServer.myUser) + "</button></form>");
    }
    if (path.equals("~auth")) {
      return html("Signed in", "<p>Signed in to " + esc(myServer.myUrl) + " as " + esc(myServer.myUser) + ". You can close this page.</p>");
    }
    if (parts[0].equals("~thirdparty") && parts.length == 2) {
      return html("Access granted", "<p>" + esc(parts[1]) + " access granted to " + esc(myServer.myUser) + ". You can close this page.</p>");
    }
    if (parts.length < 3 || !myServer.myRepos.containsKey(parts[0])) return null;
    switch (parts[1]) {
      case "revision":
        return html("Revision " + parts[2], "<pre>" + esc(Git.run(myServer.repo(parts[0]), "show", "--stat", parts[2])) + "</pre>");
      case "file":
        return parts.length < 4 ? null : html(parts[3], "<pre>" + esc(Git.run(myServer.repo(parts[0]), "show", parts[2] + ":" + parts[3])) + "</pre>");
      case "comment":
        Discussions.Discussion d = myServer.domain(Discussions.class).withComment(parts[0], parts[2]);
        if (d == null) return null;
        StringBuilder thread = new StringBuilder("<p>" + esc(d.fileId == null ? "Review " + d.reviewId : d.fileId + " " + d.textRange) + "</p>");
        Map<String, String> names = myServer.myUsers.names();
        for (Discussions.Comment c : d.comments) thread.append("<p><b>").append(esc(names.getOrDefault(c.authorId, c.authorId))).append("</b>: ").append(esc(c.text)).append("</p>");
        return html("Discussion", thread.toString());
      case "diff":
        return parts.length < 4 ? null : html("Diff of " + parts[3], "<pre>" + esc(Git.run(myServer.repo(parts[0]), "show", parts[2], "--", parts[3])) + "</pre>");
      case "branch":
        String branch = path.substring(parts[0].length() + 8);
        return html("Branch " + branch, "<pre>" + esc(Git.run(myServer.repo(parts[0]), "log", "--oneline", "-20", branch, "--")) + "</pre>");
      case "review":
        return html("Review " + parts[2], "<p>Review " + esc(parts[2]) + " in project " + esc(parts[0]) + "</p>");
      default:
        return null;
    }
  }

  private static String html(String title, String body) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" +
           body + "</body></html>";
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
