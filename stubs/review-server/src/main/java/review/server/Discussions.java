// Stand-in review server: the discussions domain, its calls as public methods taking a Call (filled by the discussions work).
package review.server;

public final class Discussions {
  Discussions(ReviewServer server) {
  }
}
