// Stand-in review server: the feed domain, its calls as public methods taking a Call (filled by the feed work).
package review.server;

public final class Feed {
  Feed(ReviewServer server) {
  }
}
