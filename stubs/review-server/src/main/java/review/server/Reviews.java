// Stand-in review server: the reviews domain, its calls as public methods taking a Call (filled by the reviews work).
package review.server;

public final class Reviews {
  Reviews(ReviewServer server) {
  }
}
