/*
 * Keeps a local draft review that the server does not yet have: its title, its participants by
 * role, its discussions and an uncommitted-revisions part, and it saves all of these to and loads
 * them from a JDOM element. Each change is made under the lock of the collection it touches, and
 * then fireChanged notifies the registered Runnable listeners. writeExternal writes attributes and
 * three child lists, and the static readExternal rebuilds a review from them. readExternal returns
 * null when the id is missing, not numeric or negative, or when the state attribute is absent.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewState;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedCommentData;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionData;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionDataImpl;
import com.jetbrains.upsource.idea.reviews.ReviewBase;
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler;
import com.jetbrains.upsource.idea.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedReview extends ReviewBase {
  private static final String ID_ATTRIBUTE = "id";
  private static final String TITLE_ATTRIBUTE = "title";
  private static final String STATE_ATTRIBUTE = "state";
  private static final String BRANCH_ATTRIBUTE = "branch";
  private static final String PARTICIPANT_LIST_TAG = "participant-list";
  private static final String PARTICIPANT_TAG = "participant";
  private static final String ROLE_ATTRIBUTE = "role";
  private static final String UNCOMMITTED_REVISIONS_PART_TAG = "uncommitted-revisions-part";
  private static final String DISCUSSIONS_LIST_TAG = "discussions-list";
  private static final String DISCUSSION_TAG = "discussion";

  /**
   * setTitle holds this lock so that reading the old title and writing the new one happen as a
   * pair; myTitle is volatile, so getTitle reads it without the lock.
   */
  private final Object myTitleLock = new Object();
  private final int myIntId;
  @NotNull
  private volatile String myTitle;
  private final List<UncommittedDiscussionData> myDiscussions = new ArrayList<>();
  private final UncommittedRevisionsPart myUncommittedRevisionsPart = new UncommittedRevisionsPart();
  private final boolean myBranchReview;
  private final List<Runnable> myListeners = new ArrayList<>();
  private final ReviewOperationsHandler myReviewOperationsHandler = new UncommittedReviewOperationsHandler(this);

  public UncommittedReview(int intId, @NotNull ReviewState state, @NotNull String title, boolean branchReview) {
    // The base id is built from the number, so 7 gives "Uncommitted-7". The participant map starts
    // as an empty EnumMap keyed by role.
    super("Uncommitted-" + intId, state, new EnumMap<>(ReviewParticipantRole.class));
    myIntId = intId;
    myTitle = title;
    myBranchReview = branchReview;
  }

  @NotNull
  @Override
  public String getTitle() {
    return myTitle;
  }

  public void setTitle(@NotNull String title) {
    String oldTitle;
    synchronized (myTitleLock) {
      oldTitle = myTitle;
      myTitle = title;
    }
    // The comparison runs outside the lock, and listeners fire only when the text really changes.
    // Setting the same title again is silent.
    if (!title.equals(oldTitle)) {
      fireChanged();
    }
  }

  @NotNull
  @Override
  public ReviewOperationsHandler getOperationsHandler() {
    return myReviewOperationsHandler;
  }

  @Override
  public boolean isClosed() {
    return false;
  }

  @Override
  public boolean isTrackingPullRequest() {
    return false;
  }

  @Nullable
  @Override
  public String getBranch() {
    return null;
  }

  @Override
  public boolean isIncomplete() {
    return true;
  }

  public boolean isBranchReview() {
    return myBranchReview;
  }

  public void addListener(@NotNull Runnable listener) {
    synchronized (myListeners) {
      myListeners.add(listener);
    }
  }

  public void removeListener(@NotNull Runnable listener) {
    synchronized (myListeners) {
      myListeners.remove(listener);
    }
  }

  @NotNull
  public List<Runnable> getListeners() {
    synchronized (myListeners) {
      // Returns a copy, so callers such as fireChanged iterate without holding the lock. A
      // listener can then add or remove listeners while notification is running.
      return new ArrayList<>(myListeners);
    }
  }

  private void fireChanged() {
    // The lambda takes its listener snapshot when it runs, not when fireChanged is called, so a
    // listener added before the queued task executes is still notified.
    Runnable r = () -> getListeners().forEach(Runnable::run);
    // Once the application is disposed, listeners run at once on the calling thread instead of
    // being queued through Util.invokeLater.
    if (ApplicationManager.getApplication().isDisposed()) {
      r.run();
    }
    else {
      Util.invokeLater(r);
    }
  }

  public void addParticipant(@NotNull String userId, @NotNull ReviewParticipantRole role) {
    synchronized (myParticipants) {
      // The set for a role is created on first use. Adding a user who is already present changes
      // nothing, but fireChanged below is still called every time.
      Set<String> set = myParticipants.computeIfAbsent(role, k -> new HashSet<>());
      set.add(userId);
    }
    fireChanged();
  }

  public void removeParticipant(@NotNull String userId, @NotNull ReviewParticipantRole role) {
    boolean removed = false;
    synchronized (myParticipants) {
      Set<String> set = myParticipants.get(role);
      if (set != null) {
        removed = set.remove(userId);
      }
    }
    // Listeners are notified only when the user was actually in that role's set. An unknown role
    // or user is silent.
    if (removed) fireChanged();
  }

  @NotNull
  public UncommittedDiscussionData addDiscussion(@NotNull String text) {
    UncommittedDiscussionDataImpl discussionData;
    synchronized (myDiscussions) {
      // Each new discussion starts with exactly one comment holding the given text and is appended
      // at the end of the list.
      discussionData = new UncommittedDiscussionDataImpl(Collections.singletonList(new UncommittedCommentData(text)));
      myDiscussions.add(discussionData);
    }
    fireChanged();
    return discussionData;
  }

  public void removeDiscussion(@NotNull Object discussionId) {
    boolean removed = false;
    synchronized (myDiscussions) {
      Iterator<UncommittedDiscussionData> it = myDiscussions.iterator();
      while (it.hasNext()) {
        UncommittedDiscussionData discussion = it.next();
        // Ids are compared with equals, so the argument must be of the same type that
        // getDiscussionId returns. Only the first match is removed.
        if (discussion.getDiscussionId().equals(discussionId)) {
          it.remove();
          removed = true;
          break;
        }
      }
    }
    if (removed) {
      fireChanged();
    }
  }

  @NotNull
  public List<UncommittedDiscussionData> getDiscussions() {
    synchronized (myDiscussions) {
      return new ArrayList<>(myDiscussions);
    }
  }

  public void writeExternal(@NotNull Element element) {
    element.setAttribute(ID_ATTRIBUTE, Integer.toString(myIntId));
    element.setAttribute(TITLE_ATTRIBUTE, getTitle());
    // The state is written as the enum constant name, which readExternal turns back into a state
    // with valueOf.
    element.setAttribute(STATE_ATTRIBUTE, getState().name());
    element.setAttribute(BRANCH_ATTRIBUTE, Boolean.toString(myBranchReview));
    Element participantListElement = new Element(PARTICIPANT_LIST_TAG);
    Map<ReviewParticipantRole, Set<String>> participants = getParticipants();
    // Roles are visited in enum declaration order, and an absent or empty set writes nothing. For
    // example, two reviewers produce two participant elements, each carrying the role name and a
    // user id.
    for (ReviewParticipantRole role: ReviewParticipantRole.values()) {
      Set<String> list = participants.get(role);
      if (list != null && list.size() > 0) {
         for (String userId: list) {
           Element participantElement = new Element(PARTICIPANT_TAG);
           participantElement.setAttribute(ROLE_ATTRIBUTE, role.name());
           participantElement.setAttribute(ID_ATTRIBUTE, userId);
           participantListElement.addContent(participantElement);
         }
      }
    }
    element.addContent(participantListElement);

    Element uncommittedRevisionsPartElement = new Element(UNCOMMITTED_REVISIONS_PART_TAG);
    myUncommittedRevisionsPart.writeExternal(uncommittedRevisionsPartElement);
    element.addContent(uncommittedRevisionsPartElement);

    Element discussionsListElement = new Element(DISCUSSIONS_LIST_TAG);
    // Each discussion serialises itself into its own discussion element, in list order.
    for (UncommittedDiscussionData discussion: myDiscussions) {
      Element discussionElement = new Element(DISCUSSION_TAG);
      discussion.writeExternal(discussionElement);
      discussionsListElement.addContent(discussionElement);
    }
    element.addContent(discussionsListElement);
  }

  @Nullable
  public static UncommittedReview readExternal(@NotNull Element element) {
    String intIdStr = element.getAttributeValue(ID_ATTRIBUTE);
    // -1 is the fallback, so a missing, non-numeric (for example "abc", whose exception is
    // swallowed) or negative id all lead to null below.
    int intId = -1;
    if (intIdStr != null) {
      try {
        intId = Integer.parseInt(intIdStr);
      } catch (NumberFormatException e) {}
    }
    if (intId < 0) {
      return null;
    }
    String title = element.getAttributeValue(TITLE_ATTRIBUTE);
    String stateStr = element.getAttributeValue(STATE_ATTRIBUTE);
    // Only a missing attribute gives null here. A name that is not a ReviewState constant makes
    // valueOf throw IllegalArgumentException. The same holds for the role parse below.
    ReviewState state = stateStr != null ? ReviewState.valueOf(stateStr) : null;
    if (state == null) return null;
    // parseBoolean gives false for a missing attribute and for any text other than "true",
    // ignoring case.
    boolean branchReview = Boolean.parseBoolean(element.getAttributeValue(BRANCH_ATTRIBUTE));
    Map<ReviewParticipantRole, Set<String>> participantMap = new EnumMap<>(ReviewParticipantRole.class);
    Element participantListElement = element.getChild(PARTICIPANT_LIST_TAG);
    if (participantListElement != null) {
      for (Element participantElement : participantListElement.getChildren())  {
        String userId = participantElement.getAttributeValue(ID_ATTRIBUTE);
        String roleStr = participantElement.getAttributeValue(ROLE_ATTRIBUTE);
        ReviewParticipantRole role = roleStr != null ? ReviewParticipantRole.valueOf(roleStr) : null;
        // Entries with no id, an empty id or no role are skipped instead of failing the whole
        // load.
        if (userId != null && !userId.isEmpty() && role != null) {
          Set<String> list = participantMap.computeIfAbsent(role, k -> new HashSet<>());
          list.add(userId);
        }
      }
    }
    UncommittedReview review = new UncommittedReview(intId, state, title, branchReview);
    // Participants and discussions are first collected into local collections, then copied in
    // under the new review's locks. No listeners exist yet, so nothing is fired.
    synchronized (review.myParticipants) {
      review.myParticipants.putAll(participantMap);
    }
    Element uncommittedRevisionsPartElement = element.getChild(UNCOMMITTED_REVISIONS_PART_TAG);
    if (uncommittedRevisionsPartElement != null) {
      // When the element is absent, the revisions part stays as the freshly constructed instance.
      review.myUncommittedRevisionsPart.readExternal(uncommittedRevisionsPartElement);
    }
    Element discussionsListElement = element.getChild(DISCUSSIONS_LIST_TAG);
    if (discussionsListElement != null) {
      List<UncommittedDiscussionData> discussions = new ArrayList<>();
      for (Element discussionElement: discussionsListElement.getChildren()) {
        UncommittedDiscussionDataImpl discussion = UncommittedDiscussionDataImpl.readExternal(discussionElement);
        // Discussions for which readExternal returns null are dropped. The rest keep their saved
        // order.
        if (discussion != null) {
          discussions.add(discussion);
        }
      }
      synchronized (review.myDiscussions) {
        review.myDiscussions.addAll(discussions);
      }
    }
    return review;
  }

  @NotNull
  public UncommittedRevisionsPart getUncommittedRevisionsPart() {
    return myUncommittedRevisionsPart;
  }

  public int getIntId() {
    return myIntId;
  }
}
