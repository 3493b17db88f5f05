// Stand-in client library of the review server: links for the browser, to pages under the server's own address.
package com.jetbrains.upsource.idea.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UpsourceInBrowserClientImpl extends UpsourceInBrowserClient {
  private final String myServer;

  UpsourceInBrowserClientImpl(String server) { myServer = server; }

  @Override
  public String getRevisionLink(String projectId, String revisionId) { return myServer + enc(projectId) + "/revision/" + enc(revisionId); }

  @Override
  public String getReviewLink(String projectId, String reviewId) { return myServer + enc(projectId) + "/review/" + enc(reviewId); }

  /** The file id starts with "/"; negative offsets: no selection. */
  @Override
  public String getFileLink(String projectId, String revisionId, String fileId, int startOffset, int endOffset, boolean useRightSide,
                            boolean openGeneralDiff) {
    return myServer + enc(projectId) + "/file/" + enc(revisionId) + path(fileId) + (startOffset < 0 ? "" : "?start=" + startOffset + "&end=" + endOffset);
  }

  @Override
  public String getDiffLink(String projectId, String revisionId, String fileId, String reviewId) {
    return myServer + enc(projectId) + "/diff/" + enc(revisionId) + path(fileId) + (reviewId == null ? "" : "?review=" + enc(reviewId));
  }

  @Override
  public String getBranchLink(String projectId, String branch) { return myServer + enc(projectId) + "/branch/" + enc(branch); }

  @Override
  public boolean supportsCommentLinks() { return true; }

  @Override
  public String getCommentLink(String projectId, String commentId, String reviewId, String fileId, String revisionId) {
    return myServer + enc(projectId) + "/comment/" + enc(commentId);
  }

  private static String path(String fileId) { return enc(fileId).replace("%2F", "/"); }

  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
}
