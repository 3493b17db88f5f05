// Stand-in review server: the news feed, built on request from the reviews' histories and the discussions, and its live events.
package review.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One item per step of a review's history (created, state, participants, revisions) and one per discussion (its last comment), newest
 * first. The server has one user, so the personal feed ("#my") is the project's. Items that appear after a change are also sent as
 * "feedChanged" (and "reviewFeedChanged", key: review id) events.
 */
public final class Feed {
  private final ReviewServer myServer;
  /** Ids of the items that exist or were sent; null until the first look. */
  private Set<String> myKnown;
  private int myLastEvent = -1;

  /** Sent as the plug-in's FeedItemDescriptor. */
  static final class Item {
    String id, actorId, projectId;
    long date;
    Discussions.InFeed discussion;
    Part reviewCreated, reviewStateChanged, newParticipantInReview, participantStateChanged, removedParticipantFromReview;
    Reviews.Descriptor reviewModified;
    List<Revisions.Revision> addedRevisionsList, removedRevisionsList;
    transient String reviewId;
  }

  /** Sent as the client's ReviewCreatedImpl, ReviewStateChangedImpl, NewParticipantInReviewImpl, ParticipantStateChangedImpl or RemovedParticipantFromReviewImpl. */
  record Part(Reviews.Descriptor review, Object newState, Reviews.Participant participant, String participantId, String formerParticipant) { }

  Feed(ReviewServer server) {
    myServer = server;
    server.myTimer.scheduleWithFixedDelay(this::announce, 1, 1, TimeUnit.SECONDS);
  }

  /** The plug-in passes the project id as fileId and the query ("#my") as cursor. */
  public Pair<List<Item>, Boolean> loadFeed(Call c) { return page(items(c.str("fileId"), null), c.get("pageSize", int.class)); }

  public Pair<List<Item>, Boolean> loadReviewFeed(Call c) { return page(items(c.str("projectId"), c.str("reviewId")), c.get("pageSize", int.class)); }

  /** The first pageSize items, and whether there are more. */
  private static <T> Pair<List<T>, Boolean> page(List<T> items, int pageSize) {
    return Pair.create(new ArrayList<>(items.subList(0, Math.min(pageSize, items.size()))), items.size() > pageSize);
  }

  /** The project's items (of one review unless reviewId is null), newest first. */
  List<Item> items(String projectId, String reviewId) {
    File repo = myServer.repo(projectId);
    List<Item> items = new ArrayList<>();
    Reviews reviews = myServer.domain(Reviews.class);
    for (Reviews.Review r : reviews.reviews(projectId)) {
      if (reviewId != null && !reviewId.equals(r.reviewId)) continue;
      Reviews.Descriptor d = reviews.descriptor(r);
      for (int i = 0; i < r.history.size(); i++) {
        Reviews.Change change = r.history.get(i);
        Item item = item(r.reviewId + "/" + i, projectId, change.actorId, change.date, r.reviewId);
        switch (change.kind) {
          case "created" -> item.reviewCreated = new Part(d, null, null, null, null);
          case "state" -> item.reviewStateChanged = new Part(d, change.state, null, null, null);
          case "participantAdded" -> {
            Reviews.Participant p = new Reviews.Participant();
            p.userId = change.userId;
            p.role = change.role;
            item.newParticipantInReview = new Part(d, null, p, null, null);
          }
          case "participantRemoved" -> item.removedParticipantFromReview = new Part(d, null, null, null, change.userId);
          case "participantState" -> item.participantStateChanged = new Part(d, change.participantState, null, change.actorId, null);
          case "revisionsAdded" -> item.addedRevisionsList = Revisions.revisions(repo, change.revisions);
          case "revisionsRemoved" -> item.removedRevisionsList = Revisions.revisions(repo, change.revisions);
          default -> {
            continue;
          }
        }
        if (change.revisions != null) item.reviewModified = d;
        items.add(item);
      }
    }
    Discussions discussions = myServer.domain(Discussions.class);
    for (Discussions.Discussion d : discussions.discussions(projectId)) {
      if (d.comments.isEmpty() || reviewId != null && !reviewId.equals(d.reviewId)) continue;
      Discussions.Comment last = d.comments.get(d.comments.size() - 1);
      Item item = item(d.discussionId + "/" + d.comments.size(), projectId, last.authorId, last.date, d.reviewId);
      item.discussion = discussions.inFeed(d, false);
      items.add(item);
    }
    // of the same time, the later step first
    Collections.reverse(items);
    items.sort(Comparator.comparingLong((Item i) -> i.date).reversed());
    return items;
  }

  private static Item item(String id, String projectId, String actorId, long date, String reviewId) {
    Item item = new Item();
    item.id = id;
    item.projectId = projectId;
    item.actorId = actorId;
    item.date = date;
    item.reviewId = reviewId;
    return item;
  }

  /** After other events of a project, its new items are sent (the first look only notes what exists). */
  private void announce() {
    try {
      JsonObject events = myServer.myEvents.since(myLastEvent, 0);
      myLastEvent = events.get("last").getAsInt();
      Set<String> projects = new HashSet<>(myKnown == null ? myServer.myRepos.keySet() : Set.of());
      for (JsonElement e : events.getAsJsonArray("events")) {
        JsonObject event = e.getAsJsonObject();
        if (!event.get("type").getAsString().endsWith("eedChanged") && event.get("projectId").isJsonPrimitive()) {
          projects.add(event.get("projectId").getAsString());
        }
      }
      synchronized (myServer) {
        boolean first = myKnown == null;
        if (first) myKnown = new HashSet<>();
        for (String projectId : projects) {
          for (Item item : items(projectId, null)) {
            if (!myKnown.add(item.id) || first) continue;
            myServer.myEvents.add("feedChanged", projectId, null, item);
            if (item.reviewId != null) myServer.myEvents.add("reviewFeedChanged", projectId, item.reviewId, item);
          }
        }
      }
    }
    catch (InterruptedException | RuntimeException e) {
      // a repository or a domain is being changed; the next look sees it
    }
  }
}
