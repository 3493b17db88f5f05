/*
 * Lets the user edit an existing review's title and participants in a dialog. On construction it
 * fills in the current title and loads participant info on a pooled thread, then hands it back on
 * the UI thread. On OK the edited values are captured and, once a connector is obtained,
 * applyChanges runs as a background progress task. That task changes the title if needed, then
 * sends removals followed by additions, both computed against the review's current participants.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.util.containers.HashMap
import com.intellij.util.containers.HashSet
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.reviews.EditReviewDialogBase
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

internal class EditReviewDialog(project: Project, private val review: Review, client: UpsourceConnector) : EditReviewDialogBase(project, review, client) {
  /**
   * Every server-side change made by applyChanges goes through this handler.
   */
  private val reviewOperationsHandler: ReviewOperationsHandler = review.operationsHandler

  init {
    // A null title is shown as an empty field.
    reviewTitle = review.title ?: ""
    title = UpsourceBundle.message("edit.review.dialog.title", review.id)
    loadParticipants()
  }

  private fun loadParticipants() {
    // The panel stays in its loading state until the pooled-thread load below delivers the
    // participants.
    myLoadingDecorator.startLoading(false)

    Util.executeOnPooledThread {
      val participants = review.loadParticipantInfos(myProject, myClient)
      // Participants are applied on the UI thread, using the dialog panel's modality state so this
      // can run while the modal dialog is open.
      Util.invokeLater(Runnable {
        myLoadingDecorator.stopLoading()
        setParticipants(participants)
      }, ModalityState.stateForComponent(myPanel))
    }
  }

  override fun doOKAction() {
    super.doOKAction()

    // These values are read now, on the calling thread, because the work below is deferred and
    // runs after the dialog has closed.
    val newParticipants = newParticipants
    val newTitle = reviewTitle

    Util.invokeLater {
      AuthManager.getUpsourceConnector(myProject, { upsourceConnector ->
        if (upsourceConnector != null) {
          Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, UpsourceBundle.message("update.review.progress",
                                                                       review.id), object : SimpleTask() {

            override fun run() {
              applyChanges(upsourceConnector, newParticipants, newTitle)
            }
          })
        }
      }, true)
    }
  }

  /**
   * Sends one removeParticipant call per user per role, so an empty map makes no calls.
   */
  private fun removeParticipants(client: UpsourceConnector, participants: Map<ReviewParticipantRole, Set<String>>) {
    for ((role, userIds) in participants) {
      for (userId in userIds) {
        reviewOperationsHandler.removeParticipant(myProject, client, role, userId)
      }
    }
  }

  private fun addParticipants(rpc: UpsourceConnector, map: Map<ReviewParticipantRole, Set<String>>) {
    for ((role, ids) in map) {
      for (id in ids) {
        reviewOperationsHandler.addParticipant(myProject, rpc, role, id)
      }
    }
  }

  /**
   * Computes the change per role. For example, old reviewers {a, b} and new {b, c} give removal of
   * a and addition of c, while b is left alone. A role absent from the new map keeps its whole old
   * set for removal.
   */
  internal fun applyChanges(client: UpsourceConnector, newParticipants: Map<ReviewParticipantRole, MutableSet<String>>, newTitle: String) {
    if (newTitle != review.title) {
      reviewOperationsHandler.changeTitle(myProject, client, newTitle)
    }

    val oldParticipants = review.participants

    // Copies each new set so that stripping existing users below leaves the caller's sets
    // unchanged.
    val participantsToAdd = HashMap<ReviewParticipantRole, MutableSet<String>>()

    for ((key, value) in newParticipants) {
      participantsToAdd[key] = HashSet(value)
    }

    //deduplicate
    for ((key, value) in participantsToAdd) {
      val old = oldParticipants[key]

      if (old != null) {
        value.removeAll(old)
      }
    }

    val participantsToRemove = HashMap<ReviewParticipantRole, MutableSet<String>>()
    participantsToRemove.putAll(oldParticipants)

    //deduplicate
    for ((key, value) in participantsToRemove) {
      val toKeep = newParticipants[key]

      if (toKeep != null) {
        value.removeAll(toKeep)
      }
    }

    // Removals are sent before additions.
    removeParticipants(client, participantsToRemove)
    addParticipants(client, participantsToAdd)
  }
}
