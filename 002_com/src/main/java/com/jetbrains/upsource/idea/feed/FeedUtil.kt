/*
 * Turns feed event descriptors from the server connector into displayable feed items with HTML
 * text, and places a feed popup beside a tool window. createFeedItems collects every user id the
 * events mention, fetches their infos in one connector call, then hands each descriptor to
 * createFeedItem, which picks a single event kind and delegates to a matching create...Html
 * builder. Those builders share buildReviewText, buildReviewPrefix and getPassiveName, escape
 * names, titles and commit messages with StringUtil.escapeXml, and change their wording by
 * FeedContext and the FeedItemsCreatingParams flags. showFeedPopup builds a popup that does not
 * close on its own, positions it with chooseBestPoint and then clamps it with fitPopupToScreen.
 * composeDiscussionHtml separately builds the location line for a discussion.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.ScreenUtil
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.FeedItemDescriptor
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.NewParticipantInReview
import com.jetbrains.upsource.idea.client.ParticipantStateChanged
import com.jetbrains.upsource.idea.client.RemovedParticipantFromReview
import com.jetbrains.upsource.idea.client.ReviewCreated
import com.jetbrains.upsource.idea.client.ReviewDescriptor
import com.jetbrains.upsource.idea.client.ReviewParticipantState
import com.jetbrains.upsource.idea.client.ReviewState
import com.jetbrains.upsource.idea.client.ReviewStateChanged
import com.jetbrains.upsource.idea.client.RevisionDescriptor
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion
import com.jetbrains.upsource.idea.feed.notifications.NotificationType
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.createComponentPopupBuilder

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.io.File

import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

import kotlin.jvm.JvmStatic

object FeedUtil {
  /**
   * Handed to NotifyingThrowableConsumer, so failures of the batched user-info request are
   * reported under this class.
   */
  private val LOG = Logger.getInstance(FeedUtil::class.java)
  const val QUERY_MY_FEED = "#my"

  /**
   * A var on a singleton object, so it is one value shared by every caller in the process.
   */
  var ourFeedPopupInfo: FeedPopupInfo? = null

  /**
   * Scaled once, when the object is initialized, so later UI scale changes are not reflected in
   * the icon size.
   */
  private val PARTICIPANT_REACTION_IMAGE_SIZE = JBUI.scale(13)


  private fun composeParticipantStateMessage(imageFileName: String, messageText: String): String {
    val imageUrl = FeedUtil::class.java.getResource("/icons/${imageFileName}${if (JBUIScale.isUsrHiDPI()) "@2x" else ""}.png")

    return "<img width=\"$PARTICIPANT_REACTION_IMAGE_SIZE\" height=\"$PARTICIPANT_REACTION_IMAGE_SIZE\" src=\"$imageUrl\"> <strong>$messageText</strong>"
  }


  /**
   * Two passes: first every user id referenced by any descriptor is gathered, then one
   * getUserInfos call resolves them all, so the per-item builders only read from the resulting map
   * and never query the connector themselves.
   */
  fun createFeedItems(project: Project,
                      connector: UpsourceConnector,
                      descriptors: Collection<FeedItemDescriptor>,
                      params: FeedItemsCreatingParams): List<FeedItem> {
    // Hash sets drop duplicate ids, so a user who appears in many events is requested once; only
    // discussion users go into userIdsWithPresence, via DiscussionsUtil.addUserIds.
    val userIds = hashSetOf<String>()
    val userIdsWithPresence = hashSetOf<String>()

    for (descriptor in descriptors) {
      ContainerUtil.addIfNotNull(userIds, descriptor.getActorId())

      val discussion = descriptor.getDiscussion()
      if (discussion != null) {
        DiscussionsUtil.addUserIds(userIds, userIdsWithPresence, discussion.getDiscussionInFile())
      }

      val newParticipantInReview = descriptor.getNewParticipantInReview()
      ContainerUtil.addIfNotNull(userIds, newParticipantInReview?.getParticipant()?.getUserId())

      val participantStateChanged = descriptor.getParticipantStateChanged()
      ContainerUtil.addIfNotNull(userIds, participantStateChanged?.getParticipantId())

      val removedParticipantFromReview = descriptor.getRemovedParticipantFromReview()
      ContainerUtil.addIfNotNull(userIds, removedParticipantFromReview?.getFormerParticipant())
    }

    // Errors are routed to the notifying consumer; the builders below treat a user missing from
    // the returned map as absent info rather than failing.
    val userInfos = connector.getUserInfos(userIds, userIdsWithPresence, NotifyingThrowableConsumer(project, LOG))

    // Descriptors whose builder returns null (filtered, unknown kind or incomplete data) are
    // dropped, so the result can be shorter than the input.
    return descriptors.mapNotNull{ descriptor -> FeedUtil.createFeedItem(project, descriptor, userInfos, params) }
  }

  /**
   * Returns a DiscussionFeedItem for discussion events, a NotificationFeedItem for review and
   * revision events, or null when the event is filtered out or lacks the data its text needs.
   */
  private fun createFeedItem(project: Project, dto: FeedItemDescriptor, userInfos: Map<String, FullUserInfo>, params: FeedItemsCreatingParams): FeedItem? {
    val actorId = dto.actorId
    // actorInfo stays null both when the event has no actor and when the actor was not in the
    // fetched user infos; builders then fall back to an empty actor name.
    val actorInfo = if (actorId != null) userInfos[actorId] else null

    // Hides the user's own actions only when the actor was resolved and is marked as the current
    // user.
    if (params.isFilterActedByMe && actorInfo != null && actorInfo.isMe) {
      return null
    }

    val date = dto.date
    val discussion = dto.discussion
    // A discussion takes precedence over every other field of the descriptor and needs no project
    // id.
    if (discussion != null) {
      val descriptor = DiscussionInFeedDescriptor.create(discussion, userInfos)
      return if (descriptor == null) null else DiscussionFeedItem(descriptor, params.context, actorInfo)
    }
    else {
      val projectId = dto.projectId
      // Every non-discussion builder needs the project id to build links, so an event without one
      // yields no item.
      if (projectId != null)
      {
        val participantAddedToReviewDto = dto.newParticipantInReview
        val participantRemovedFromReviewDto = dto.removedParticipantFromReview
        val participantStateChanged = dto.participantStateChanged
        val reviewCreatedDto = dto.reviewCreated
        val reviewModifiedDto = dto.reviewModified
        val reviewStateChangedDto = dto.reviewStateChanged
        // notNullize turns absent revision lists into empty ones, so the isEmpty checks below need
        // no null handling.
        val addedRevisions = ContainerUtil.notNullize(dto.addedRevisionsList)
        val removedRevisions = ContainerUtil.notNullize(dto.removedRevisionsList)

        var html: String? = null
        var userIdToShowAvatar: String? = null
        var notificationType: NotificationType? = null

        // Only the first non-null event kind in this order is rendered: added participant, removed
        // participant, participant state, review created, review state, then added or removed
        // revisions; review creation consumes addedRevisions itself, so those revisions are not
        // listed again.
        if (participantAddedToReviewDto != null)
        {
          html = createParticipantAddedToReviewHtml(projectId, actorInfo, participantAddedToReviewDto, userInfos, params)
          notificationType = NotificationType.REVIEW_PARTICIPANTS_CHANGED
          userIdToShowAvatar = participantAddedToReviewDto.getParticipant()?.userId
        }
        else if (participantRemovedFromReviewDto != null)
        {
          html = createParticipantRemovedFromReviewHtml(projectId, actorInfo, participantRemovedFromReviewDto, userInfos, params)
          notificationType = NotificationType.REVIEW_PARTICIPANTS_CHANGED
          userIdToShowAvatar = participantRemovedFromReviewDto.getFormerParticipant()
        }
        else if (participantStateChanged != null)
        {
          html = createParticipantStateChangedHtml(projectId, actorInfo, participantStateChanged, params)
          notificationType = NotificationType.REVIEW_PARTICIPANTS_CHANGED
          userIdToShowAvatar = actorId
        }
        else if (reviewCreatedDto != null)
        {
          html = createReviewCreatedHtml(projectId, actorInfo, reviewCreatedDto, addedRevisions, params)
          notificationType = NotificationType.REVIEW_STATE_CHANGED
          userIdToShowAvatar = actorId
        }
        else if (reviewStateChangedDto != null)
        {
          html = createReviewStateChangedHtml(projectId, actorInfo, reviewStateChangedDto, params)
          notificationType = NotificationType.REVIEW_STATE_CHANGED
          userIdToShowAvatar = actorId
        }
        else if (!addedRevisions.isEmpty())
        {
          // Revision events set no avatar user, so their items are created with a null avatar URL.
          html = createRevisionListAddedOrRemovedFromReviewHtml(projectId, actorInfo, addedRevisions, reviewModifiedDto, true, params)
          notificationType = NotificationType.REVIEW_REVISIONS_CHANGED
        }
        else if (!removedRevisions.isEmpty())
        {
          html = createRevisionListAddedOrRemovedFromReviewHtml(projectId, actorInfo, removedRevisions, reviewModifiedDto, false, params)
          notificationType = NotificationType.REVIEW_REVISIONS_CHANGED
        }

        // A builder may return null (e.g. a review state other than OPEN or CLOSED), and then no
        // item is created even though an event kind matched.
        if (html != null && notificationType != null)
        {
          val userToShowAvatar = if (userIdToShowAvatar == null) null else userInfos[userIdToShowAvatar]

          return NotificationFeedItem(project, dto.id, date, notificationType, html, userToShowAvatar?.avatarUrl)
        }
      }
    }

    return null
  }


  /**
   * Returns null for an empty list; one revision gives a single sentence, two or more give a
   * heading with the count followed by one list entry per revision.
   */
  private fun createRevisionListAddedOrRemovedFromReviewHtml(
    projectId: String, actorInfo: FullUserInfo?, list: List<RevisionDescriptor>, reviewModified: ReviewDescriptor?, isAdded: Boolean,
    params: FeedItemsCreatingParams
  ): String? {
    if (list.isEmpty()) {
      return null
    }

    // Inside a review's own feed the review is already known, so it is left out of the text;
    // elsewhere the event's modified review is linked.
    val review = if (reviewModified != null && params.context !== FeedContext.REVIEW) reviewModified else null
    val actorName = actorInfo?.let { StringUtil.escapeXml(it.name) }
    // For three revisions countStr is "3", and the chosen bundle message depends on whether there
    // is an actor name, a review link and whether revisions were added or removed.
    if (list.size > 1) {
      val countStr = list.size.toString()
      val reviewLink = if (review == null) null else buildReviewText(projectId, review, params)
      val builder = StringBuilder()
      if (actorName == null) {
        if (reviewLink != null) {
          if (isAdded) {
            builder.append(UpsourceBundle.message("feed.messages.revisions.added.to.review", countStr, reviewLink))
          }
          else {
            builder.append(UpsourceBundle.message("feed.messages.revisions.removed.from.review", countStr, reviewLink))
          }
        }
        else if (isAdded) {
          builder.append(UpsourceBundle.message("feed.messages.revisions.added", countStr))
        }
        else {
          builder.append(UpsourceBundle.message("feed.messages.revisions.removed", countStr))
        }
      }
      else {
        if (reviewLink != null) {
          if (isAdded) {
            builder.append(UpsourceBundle.message("feed.messages.revisions.added.to.review.with.actor", actorName, countStr, reviewLink))
          }
          else {
            builder.append(UpsourceBundle.message("feed.messages.revisions.removed.from.review.with.actor", actorName, countStr, reviewLink))
          }
        }
        else if (isAdded) {
          builder.append(UpsourceBundle.message("feed.messages.revisions.added.with.actor", actorName, countStr))
        }
        else {
          builder.append(UpsourceBundle.message("feed.messages.revisions.removed.with.actor", actorName, countStr))
        }
      }
      // The inline style drops bullets and indents the entries by 10px, matching the list in
      // createReviewCreatedHtml.
      builder.append(":<ul style='list-style-type:none;margin:0 0 0 10px;'>")
      for (descriptor in list) {
        // Entries are shortened and carry no actor, since the heading already names both; each
        // entry shows its own review only when the event names no modified review.
        builder.append("<li style='margin-top: 5px;'>")
          .append(createRevisionAddedOrRemovedHtml(projectId, isAdded, review, descriptor, null, true, reviewModified == null, params))
          .append("</li>")
      }
      builder.append("</ul>")
      return builder.toString()
    }
    else {
      // A single revision keeps the actor in its sentence, is not shortened and may fall back to
      // the revision's own review.
      return createRevisionAddedOrRemovedHtml(projectId, isAdded, review, list[0], actorName, false, true, params)
    }
  }

  private fun createRevisionAddedOrRemovedHtml(
    projectId: String, isAdded: Boolean, review: ReviewDescriptor?, revisionDescriptor: RevisionDescriptor, actorName: String?,
    shorten: Boolean, withReview: Boolean,
    params: FeedItemsCreatingParams
  ): String {
    // Quotes the escaped commit message after the revision link, e.g. the link followed by
    // "fix<br>bug" in double quotes.
    val titleStr = revisionDescriptor.commitMessage.formatCommitMessage()
    val revisionLink = FeedHyperlinkListener.buildRevisionLink(projectId, revisionDescriptor.id)
    // The revision's own reviewDescriptor is used only when withReview is set and no review was
    // passed in, so in a review context a single revision can still show the review it belongs to.
    val reviewToShow = if (withReview && review == null) revisionDescriptor.reviewDescriptor else review
    val revisionStr = "$revisionLink \"$titleStr\""
    // A shortened entry without a review to show is just the link and title, with no surrounding
    // sentence.
    if (shorten && (!withReview || reviewToShow == null)) {
      return revisionStr
    }
    if (actorName == null) {
      if (withReview && reviewToShow != null) {
        val reviewLink = buildReviewText(projectId, reviewToShow, params)
        if (isAdded) {
          if (shorten) {
            return UpsourceBundle.message("feed.messages.revision.added.to.review.short", revisionStr, reviewLink)
          }
          else {
            return UpsourceBundle.message("feed.messages.revision.added.to.review", revisionStr, reviewLink)
          }
        }
        else {
          if (shorten) {
            return UpsourceBundle.message("feed.messages.revision.removed.from.review.short", revisionStr, reviewLink)
          }
          else {
            return UpsourceBundle.message("feed.messages.revision.removed.from.review", revisionStr, reviewLink)
          }
        }
      }
      else {
        if (isAdded) {
          return UpsourceBundle.message("feed.messages.revision.added", revisionStr)
        }
        else {
          return UpsourceBundle.message("feed.messages.revision.removed", revisionStr)
        }
      }
    }
    else {
      if (withReview && reviewToShow != null) {
        val reviewLink = buildReviewText(projectId, reviewToShow, params)
        if (isAdded) {
          return UpsourceBundle.message("feed.messages.revision.added.to.review.with.actor", actorName, revisionStr, reviewLink)
        }
        else {
          return UpsourceBundle.message("feed.messages.revision.removed.from.review.with.actor", actorName, revisionStr, reviewLink)
        }
      }
      else {
        if (isAdded) {
          return UpsourceBundle.message("feed.messages.revision.added.with.actor", actorName, revisionStr)
        }
        else {
          return UpsourceBundle.message("feed.messages.revision.removed.with.actor", actorName, revisionStr)
        }
      }
    }

  }

  /**
   * Escaping runs before the newline replacement so the inserted <br> tags survive; e.g.
   * "fix\n\nbug\n" becomes "fix<br><br>bug" after trailing whitespace is trimmed.
   */
  private fun String.formatCommitMessage(): String =
    StringUtil.escapeXml(this).trimEnd().replace("\n", "<br>")

  /**
   * Returns null when the review or new state is missing, or when the state has no message in
   * getParticipantStateChangeStr.
   */
  private fun createParticipantStateChangedHtml(projectId: String, actorInfo: FullUserInfo?, dto: ParticipantStateChanged,
                                                params: FeedItemsCreatingParams): String? {
    val review = dto.getReview()
    val newState = dto.getNewState()
    if (review != null && newState != null) {
      val stateChangeStr = getParticipantStateChangeStr(newState) ?: return null
      // A missing actor gives an empty name, so the text still renders, starting with the state
      // message.
      val actorName = actorInfo?.let { StringUtil.escapeXml(it.name) } ?: ""

      // Inside a review's own feed the text is just actor and state; elsewhere it is prefixed with
      // the review link, and optionally its title, from buildReviewPrefix.
      if (params.context == FeedContext.REVIEW) {
        return "$actorName $stateChangeStr"
      }
      else {
        val prefix = buildReviewPrefix(projectId, review, params)

        return prefix + UpsourceBundle.message("feed.messages.review.changes.state.changed", actorName, stateChangeStr)
      }
    }
    return null
  }

  /**
   * Same shape as the participant-state builder, but keyed on the review's state, so only
   * reopening and closing produce text.
   */
  private fun createReviewStateChangedHtml(projectId: String, actorInfo: FullUserInfo?, dto: ReviewStateChanged,
                                           params: FeedItemsCreatingParams): String? {
    val review = dto.getReview()
    val stateEnum = dto.getNewState()
    if (review != null && stateEnum != null) {
      val stateChangeStr = getReviewStateChangeStr(stateEnum) ?: return null
      val actorName = actorInfo?.let { StringUtil.escapeXml(it.name) } ?: ""

      if (params.context == FeedContext.REVIEW) {
        return "$actorName $stateChangeStr"
      }
      else {
        val prefix = buildReviewPrefix(projectId, review, params)

        return prefix + UpsourceBundle.message("feed.messages.review.state.changed", actorName, stateChangeStr)
      }
    }
    return null
  }

  /**
   * Only OPEN and CLOSED map to text; any other state returns null, which makes createFeedItem
   * drop the event.
   */
  private fun getReviewStateChangeStr(newState: ReviewState): String? {
    when (newState) {
      ReviewState.OPEN -> return "reopened"
      ReviewState.CLOSED -> return "closed"
      else -> return null
    }
  }

  /**
   * Must stay declared after PARTICIPANT_REACTION_IMAGE_SIZE: object properties initialize in
   * declaration order, and composeParticipantStateMessage reads that size while this value is
   * built.
   */
  private val ACCEPTED_PARTICIPANT_STATE_MESSAGE =
    composeParticipantStateMessage("acceptChanges", UpsourceBundle.message("participant.state.accepted"))

  private val REJECTED_PARTICIPANT_STATE_MESSAGE =
    composeParticipantStateMessage("raiseConcern", UpsourceBundle.message("participant.state.rejected"))

  /**
   * UNREAD and READ use plain bundle text, ACCEPTED and REJECTED the prebuilt icon messages; any
   * other state returns null.
   */
  private fun getParticipantStateChangeStr(newState: ReviewParticipantState): String? {
    when (newState) {
      ReviewParticipantState.UNREAD -> return UpsourceBundle.message("participant.state.unread")
      ReviewParticipantState.READ -> return UpsourceBundle.message("participant.state.read")
      ReviewParticipantState.ACCEPTED -> return ACCEPTED_PARTICIPANT_STATE_MESSAGE
      ReviewParticipantState.REJECTED -> return REJECTED_PARTICIPANT_STATE_MESSAGE
      else -> return null
    }
  }

  /**
   * revisions are the event's added revisions; the wording branches on zero, one or several of
   * them and on whether the feed belongs to the review itself, where the review link is omitted.
   */
  private fun createReviewCreatedHtml(projectId: String, actorInfo: FullUserInfo?, dto: ReviewCreated,
                                      revisions: List<RevisionDescriptor>,
                                      params: FeedItemsCreatingParams
  ): String? {
    val review = dto.getReview() ?: return null
    val actorName = actorInfo?.let { StringUtil.escapeXml(it.name) } ?: ""

    val inReviewContext = params.context == FeedContext.REVIEW
    val reviewLink = buildReviewText(projectId, review, params)

    // With no revisions no list is appended, only the created sentence.
    if (revisions.isEmpty()) {
      if (inReviewContext) {
        return UpsourceBundle.message("feed.messages.review.created.short", actorName)
      }
      else {
        return UpsourceBundle.message("feed.messages.review.created", actorName, reviewLink)
      }
    }

    val builder = StringBuilder()
    if (revisions.size == 1) {
      if (inReviewContext) {
        builder.append(UpsourceBundle.message("feed.messages.review.created.from.revision.short", actorName))
      }
      else {
        builder.append(UpsourceBundle.message("feed.messages.review.created.from.revision", actorName, reviewLink))
      }
    }
    else {
      if (inReviewContext) {
        builder.append(UpsourceBundle.message("feed.messages.review.created.from.revisions.short", actorName))
      }
      else {
        builder.append(UpsourceBundle.message("feed.messages.review.created.from.revisions", actorName, reviewLink))
      }
    }
    builder.append(":<ul style='list-style-type:none;margin:0 0 0 10px;'>")
    // Unlike the revision added/removed entries, titles here are not wrapped in quotes.
    for (descriptor in revisions) {
      val revisionLink = FeedHyperlinkListener.buildRevisionLink(projectId, descriptor.id)
      val titleStr = descriptor.commitMessage.formatCommitMessage()
      builder.append("<li style='margin-top: 5px;'>$revisionLink $titleStr</li>")
    }
    builder.append("</ul>")

    return builder.toString()
  }

  /**
   * Returns null when the review or participant is missing, the participant's info was not
   * fetched, or the participant has no role; the actor adding themselves counts as joining.
   */
  private fun createParticipantAddedToReviewHtml(projectId: String, actorInfo: FullUserInfo?, dto: NewParticipantInReview,
                                                 userInfos: Map<String, FullUserInfo>,
                                                 params: FeedItemsCreatingParams): String? {
    val participant = dto.getParticipant()
    val review = dto.getReview()
    if (review != null && participant != null) {
      // The participant must be in the fetched user infos, since both the join check and the
      // passive name read from their info.
      val participantInfo = userInfos[participant.userId] ?: return null

      val role = participant.getRole() ?: return null
      val actorId = actorInfo?.userId ?: ""
      val actorName = actorInfo?.let { StringUtil.escapeXml(it.name) } ?: ""

      if (params.context == FeedContext.REVIEW) {
        // Comparing with the actor's id tells a user joining by themselves apart from being added
        // by someone else.
        if (participantInfo.userId == actorId) {
          return UpsourceBundle.message("feed.messages.review.participant.joined.short", actorName, role.toString())
        }
        else {
          return UpsourceBundle.message("feed.messages.review.participant.added.short", actorName, getPassiveName(participantInfo, params), role.toString())
        }
      }
      else {
        val reviewLink = FeedHyperlinkListener.buildReviewLink(projectId, review.reviewId)
        // With titles enabled the text becomes a "Review link (title)" header, a line break, then
        // the short message, the same layout buildReviewPrefix gives in title mode.
        if (params.isShowReviewTitleInNotifications) {
          val escapedTitle = StringUtil.escapeXml(review.title)
          val participantMessage: String
          if (participantInfo.userId == actorId) {
            participantMessage = UpsourceBundle.message("feed.messages.review.participant.joined.short", actorName, role.toString())
          }
          else {
            participantMessage = UpsourceBundle.message("feed.messages.review.participant.added.short", actorName, getPassiveName(participantInfo, params), role.toString())
          }
          return "Review $reviewLink ($escapedTitle)<br>$participantMessage"
        }
        else if (participantInfo.userId == actorId) {
          return UpsourceBundle.message("feed.messages.review.participant.joined", actorName, reviewLink, role.toString())
        }
        else {
          return UpsourceBundle.message("feed.messages.review.participant.added", actorName, getPassiveName(participantInfo, params), reviewLink, role.toString())
        }
      }
    }
    return null
  }

  /**
   * Produces "Review <link> (title)<br>" when titles are shown and "Review <link>: " otherwise, so
   * the following message starts on its own line or after a colon.
   */
  private fun buildReviewPrefix(projectId: String, review: ReviewDescriptor, params: FeedItemsCreatingParams): String {
    return "Review " + FeedHyperlinkListener.buildReviewLink(projectId, review.reviewId) + if (params.isShowReviewTitleInNotifications) " (" + StringUtil.escapeXml(review.title) + ")<br>" else ": "
  }

  /**
   * Link alone, or link plus escaped title in parentheses when titles are enabled; used inside
   * sentences, unlike buildReviewPrefix, which starts them.
   */
  private fun buildReviewText(projectId: String, review: ReviewDescriptor, params: FeedItemsCreatingParams): String {
    val link = FeedHyperlinkListener.buildReviewLink(projectId, review.reviewId)
    if (params.isShowReviewTitleInNotifications) {
      return link + " (" + StringUtil.escapeXml(review.title) + ")"
    }
    else {
      return link
    }
  }

  /**
   * Returns "you" only when the pronoun option is on and the user is the current one; otherwise
   * the escaped name.
   */
  private fun getPassiveName(userInfo: FullUserInfo, params: FeedItemsCreatingParams): String {
    if (params.isUseYouPronoun && userInfo.isMe()) {
      return "you"
    }
    else {
      return StringUtil.escapeXml(userInfo.name)
    }
  }

  /**
   * Mirror of the participant-added builder without a role: a participant equal to the actor is
   * reported as leaving, anyone else as removed by the actor.
   */
  private fun createParticipantRemovedFromReviewHtml(projectId: String, actorInfo: FullUserInfo?, dto: RemovedParticipantFromReview,
                                                     userInfos: Map<String, FullUserInfo>,
                                                     params: FeedItemsCreatingParams): String? {
    val participantId = dto.getFormerParticipant()
    val review = dto.getReview()
    if (review != null && participantId != null) {
      // The former participant's info must have been fetched, otherwise the event yields no text.
      val participantInfo = userInfos[participantId] ?: return null

      val actorId = actorInfo?.userId ?: ""
      val actorName = actorInfo?.let { StringUtil.escapeXml(it.name) } ?: ""

      if (params.context == FeedContext.REVIEW) {
        if (participantInfo.userId == actorId) {
          return UpsourceBundle.message("feed.messages.review.participant.left.short", actorName)
        }
        else {
          return UpsourceBundle.message("feed.messages.review.participant.removed.short", actorName, getPassiveName(participantInfo, params))
        }
      }
      else {
        val reviewLink = FeedHyperlinkListener.buildReviewLink(projectId, review.reviewId)
        if (params.isShowReviewTitleInNotifications) {
          val escapedTitle = StringUtil.escapeXml(review.title)
          val participantMessage: String
          if (participantInfo.userId == actorId) {
            participantMessage = UpsourceBundle.message("feed.messages.review.participant.left.short", actorName)
          }
          else {
            participantMessage = UpsourceBundle.message("feed.messages.review.participant.removed.short", actorName, getPassiveName(participantInfo, params))
          }
          return "Review $reviewLink ($escapedTitle)<br>$participantMessage"
        }
        else if (participantInfo.userId == actorId) {
          return UpsourceBundle.message("feed.messages.review.participant.left", actorName, reviewLink)
        }
        else {
          return UpsourceBundle.message("feed.messages.review.participant.removed", actorName, getPassiveName(participantInfo, params), reviewLink)
        }
      }
    }
    return null
  }

  /**
   * Returns null when the tool window has no component or its screen location is unknown;
   * otherwise shows the popup over the root frame and returns it.
   */
  fun showFeedPopup(toolWindow: ToolWindow, component: JComponent, preferableFocusedComponent: JComponent, title: String?, predefinedLocation: Point?): JBPopup? {
    val twContentComponent = toolWindow.getComponent() ?: return null
    val parentOfType = UIUtil.getParentOfType(InternalDecorator::class.java, twContentComponent)
    // Positions are measured against the enclosing InternalDecorator when there is one, so the
    // tool window's frame and header count as part of its area.
    val twComponent = (parentOfType as JComponent? ?: twContentComponent)

    val twLocation = UIUtil.getLocationOnScreen(twComponent) ?: return null
    val popupWidth = component.preferredSize.width
    val popupContentHeight = component.preferredSize.height

    // The original preferred size is captured first; the height is zeroed before the popup is
    // built, and the captured height is applied afterwards through fitPopupToScreen.
    component.preferredSize = Dimension(popupWidth, 0)

    // Escape, outside clicks, window deactivation and other windows opening do not cancel this
    // popup; the close icon button is its cancel control, and the border is hidden on macOS.
    val popup = createComponentPopupBuilder(component, preferableFocusedComponent)
      .setMovable(true)
      .setResizable(true)
      .setShowShadow(false)
      .setShowBorder(!SystemInfo.isMac)
      .setCancelKeyEnabled(false)
      .setCancelOnClickOutside(false)
      .setCancelButton(IconButton("Close", AllIcons.Actions.Close, AllIcons.Actions.CloseHovered))
      .setCancelOnWindowDeactivation(false)
      .setCancelOnOtherWindowOpen(false)
      .setRequestFocus(true)
      .setTitle(title).createPopup()

    val twVisibleRect = twComponent.visibleRect
    // Converts the tool window's visible area into screen coordinates, which is what
    // chooseBestPoint compares against the outer bounds.
    val twRect = Rectangle(twLocation.x + twVisibleRect.x,
                           twLocation.y + twVisibleRect.y,
                           twVisibleRect.width,
                           twVisibleRect.height)

    val rootPane = UIUtil.getRootPane(twComponent)
    val rootPaneLocation = if (rootPane == null) null else UIUtil.getLocationOnScreen(rootPane)
    // The outer bounds are the root pane's on-screen rectangle when it can be located, otherwise
    // the screen rectangle found for the tool window component's position.
    val outerBoundsRect = if (rootPaneLocation != null) Rectangle(rootPaneLocation, rootPane!!.size) else ScreenUtil.getScreenRectangle(twComponent.x, twComponent.y)

    // Adds the popup header's height to the content height, so placement and clamping account for
    // the title bar.
    val popupHeight = popupContentHeight + ((popup as AbstractPopup).headerPreferredSize.height)

    // A caller-given location skips placement, but the popup is still clamped to the screen below.
    val point = predefinedLocation ?: chooseBestPoint(popupWidth, popupHeight, outerBoundsRect, twRect)
    (popup as AbstractPopup).show(JOptionPane.getRootFrame(), point.x, point.y, true)

    // Runs after show, since the popup's window exists only then.
    fitPopupToScreen(popup, point, popupWidth, popupHeight)

    return popup
  }

  /**
   * Clamps the popup's window to the screen containing point by shrinking it rather than moving
   * it: with the screen spanning x 0 to 1920, a 400-wide popup at x 1700 gets width 220.
   */
  private fun fitPopupToScreen(popup: JBPopup, point: Point, prefWidth: Int, prefHeight: Int) {
    val screenRectangle = ScreenUtil.getScreenRectangle(point)

    val newLeft = Math.max(screenRectangle.x, point.x)
    val newRight = Math.min(screenRectangle.x + screenRectangle.width, point.x + prefWidth)
    val newTop = Math.max(screenRectangle.y, point.y)
    val newBottom = Math.min(screenRectangle.y + screenRectangle.height, point.y + prefHeight)
    val window = SwingUtilities.windowForComponent(popup.getContent())
    // If the popup starts entirely off that screen, the computed width or height goes to zero or
    // below.
    window.bounds = Rectangle(newLeft, newTop, newRight - newLeft, newBottom - newTop)
    window.validate()
    window.repaint()
  }

  // Places the popup above, below, left or right of the tool window, whichever overflows the bounds least.
  private fun chooseBestPoint(prefWidth: Int, prefHeight: Int, screenRect: Rectangle, twRect: Rectangle): Point {
    // Overdraft above: how far a popup placed just above the tool window would reach past the top
    // of the bounds; negative means it fits, e.g. bounds at y 0, tool window at y 600 and height
    // 400 give -200.
    var overdraft = screenRect.y - twRect.y + prefHeight
    var point = Point(Math.max(screenRect.x, twRect.x + twRect.width - prefWidth), twRect.y - prefHeight)

    // Overdraft below: how far it would reach past the bottom; with bounds height 1000 and tool
    // window height 300 the example gives 300, so the position above is kept.
    var overdraft2 = twRect.y + twRect.height + prefHeight - screenRect.y - screenRect.height
    // Strict comparisons mean ties keep the earlier candidate, in the order above, below, left,
    // right.
    if (overdraft2 < overdraft) {
      overdraft = overdraft2
      point = Point(Math.max(screenRect.x, twRect.x + twRect.width - prefWidth), twRect.y + twRect.height)
    }

    // Left and right candidates align with the tool window's top and are compared by horizontal
    // overflow only.
    overdraft2 = screenRect.x - twRect.x + prefWidth
    if (overdraft2 < overdraft) {
      overdraft = overdraft2
      point = Point(twRect.x - prefWidth, twRect.y)
    }

    // The last candidate does not update overdraft because no later comparison reads it.
    overdraft2 = twRect.x + twRect.width + prefWidth - screenRect.x - screenRect.width
    if (overdraft2 < overdraft) {
      point = Point(twRect.x + twRect.width, twRect.y)
    }

    return point
  }

  /**
   * Static for Java callers; builds the link line for a discussion, with wording that depends on
   * whether it is attached to a file and on the feed context, and returns null only when there is
   * neither a file nor a review or revision to show.
   */
  @JvmStatic
  fun composeDiscussionHtml(projectId: String, reviewId: String?, reviewTitle: String?, revisionId: String?, inlineRevisionId: String?,
                            fileId: String?, loadedDiscussion: LoadedDiscussion, context: FeedContext,
                            withFilePrefix: String?,
                            withoutFilePrefix: String?, withoutFileReviewPrefix: String, withoutFileRevisionPrefix: String): String? {
    val builder = StringBuilder()
    // With a file, the name links to the discussion when a revision is known and is plain text
    // otherwise.
    if (!fileId.isNullOrEmpty()) {
      if (withFilePrefix != null) {
        builder.append(withFilePrefix)
      }
      // Only the last path segment is shown, e.g. "src/a/Foo.kt" becomes "Foo.kt", escaped.
      val fileName = StringUtil.escapeXml(File(fileId).name)
      if (!revisionId.isNullOrEmpty()) {
        builder.append("<a href='").append(FeedHyperlinkListener.buildDiscussionHref(projectId, revisionId, inlineRevisionId, fileId, reviewId, loadedDiscussion)).append("'>").append(fileName).append("</a>")
        // The default feed names the review when there is one; other contexts, or a default feed
        // without a review, name the revision, except inside a revision's own feed.
        if (context === FeedContext.DEFAULT && !reviewId.isNullOrEmpty()) {
          builder.append(" in review ").append(FeedHyperlinkListener.buildReviewLink(projectId, reviewId))
        }
        else {
          if (context !== FeedContext.REVISION) {
            builder.append(", revision ").append(FeedHyperlinkListener.buildRevisionLink(projectId, revisionId))
          }
        }
      }
      else {
        // Without a revision there is no discussion link, so only the file name and, in the
        // default feed, the review are shown.
        builder.append(fileName)
        if (context === FeedContext.DEFAULT && !reviewId.isNullOrEmpty()) {
          builder.append(" in review ").append(FeedHyperlinkListener.buildReviewLink(projectId, reviewId))
        }
      }
    }
    else {
      if (withoutFilePrefix != null) {
        builder.append(withoutFilePrefix)
      }
      // Without a file, the default feed shows the review link and its escaped title when both are
      // known, using the caller's review prefix.
      if (context === FeedContext.DEFAULT && !reviewId.isNullOrEmpty()) {
        builder.append(withoutFileReviewPrefix).append(FeedHyperlinkListener.buildReviewLink(projectId, reviewId))
        if (!reviewTitle.isNullOrEmpty()) {
          builder.append(" (").append(StringUtil.escapeXml(reviewTitle)).append(")")
        }
      }
      else {
        // In a revision's own feed, or when no revision is known, there is nothing to link, so the
        // caller receives null.
        if (context === FeedContext.REVISION || revisionId.isNullOrEmpty()) {
          return null
        }
        else {
          builder.append(withoutFileRevisionPrefix).append(FeedHyperlinkListener.buildRevisionLink(projectId, revisionId))
        }
      }
    }

    return builder.toString()
  }
}
