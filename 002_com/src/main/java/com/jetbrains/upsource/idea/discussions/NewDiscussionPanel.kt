/*
 * Builds the popup panel for writing a new discussion comment and, optionally, attaching it to a
 * review. showPopup creates the panel, shows it in a popup and wires its OK and cancel callbacks,
 * which pass a NewDiscussionPopupResult or null to the caller. MyPopupInfo.loadingFinished later
 * fills in the revision, the context review, the draft text, mentions and warnings. Editing the
 * review id restarts a one-second alarm that asks ReviewTitleUpdater to refresh the title through
 * reloadReviewTitle. The first tick of the attach check box with an empty id starts a review
 * suggestion, and reviewSuggestingInProgress keeps the id field and the OK button disabled while
 * it is set.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.Disposable
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentAdapter
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.EditorTextField
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.SingleAlarm
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewDescriptor
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.details.EditCommentTextAreaWithPreviewComponent
import com.jetbrains.upsource.idea.reviews.ReviewUtil
import com.jetbrains.upsource.idea.util.InPopupProgressIndicator
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressCommandButton
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.createComponentPopupBuilder

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.KeyEvent

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke

class NewDiscussionPanel(private val project: Project, internal val fileId: String?) : JPanel(BorderLayout()), Disposable {
  private val attachToReviewCheckBox = JBCheckBox(UpsourceBundle.message("attach.discussion.to.review"))
  /**
   * Assigned in init from ReviewUtil.createReviewIdTextField before the document listener is
   * attached.
   */
  internal val reviewTextField: EditorTextField
  private val reviewTitleLabel = JBLabel(" ")
  /**
   * Id that the shown title belongs to; reloadReviewTitle skips loading when the field text equals
   * it, and it starts empty so any non-empty id gets loaded.
   */
  private var reviewTitleLabelSavedId = ""
  private val commentComponent = EditCommentTextAreaWithPreviewComponent(this, project)
  private val southPanel = JPanel(VerticalFlowLayout(0, 0, 0, true, false))
  var editingAppliedCallback: Runnable? = null
  var editingCanceledCallback: Runnable? = null
  /**
   * Set on the first check box action whatever happens next, so a suggestion is attempted at most
   * once per panel.
   */
  private var suggestReviewFlag = false
  /**
   * While true, the field holds a placeholder text instead of an id, so reloadReviewTitle treats
   * the id as empty and updateReviewTextComponent disables input.
   */
  internal var reviewSuggestingInProgress = false
  /**
   * Filled by loadingFinished; suggestReview gives up with a null result while it is null or
   * empty.
   */
  private var revisionId: String? = null
  /**
   * Set only when no other review may be chosen; getReviewIdToAttach prefers it over the hidden
   * text field.
   */
  private var predefinedReviewId: String? = null
  private val okButton = JButton("OK")
  private val reviewTitleUpdater = ReviewTitleUpdater(this)
  // Debounces review title reloading while the review id is being typed
  private val reviewTitleUpdatingAlarm = SingleAlarm(Runnable { reviewTitleUpdater.requestUpdating() }, 1000, this)

  init {
    commentComponent.preferredSize = Dimension(480, 120)
    reviewTextField = ReviewUtil.createReviewIdTextField(project, null)
    reviewTextField.addDocumentListener(object : DocumentAdapter() {

      override fun documentChanged(e: DocumentEvent) {
        // cancelAndRequest restarts the 1000 ms delay, so keys typed 200 ms apart cause a single
        // title update one second after the last key.
        reviewTitleUpdatingAlarm.cancelAndRequest()
      }

    })

    // The lambda is evaluated when the color is used, so the label follows the current theme's
    // disabled color.
    reviewTitleLabel.foreground = JBColor { UIUtil.getLabelDisabledForeground() }
    val reviewTitleLabelWrapper = NonOpaquePanel(BorderLayout())
    reviewTitleLabelWrapper.add(reviewTitleLabel, BorderLayout.EAST)

    val reviewPanel = NonOpaquePanel(BorderLayout())
    reviewPanel.add(attachToReviewCheckBox, BorderLayout.WEST)
    reviewPanel.add(reviewTextField, BorderLayout.CENTER)
    reviewPanel.add(reviewTitleLabelWrapper, BorderLayout.SOUTH)

    val cancelButton = JButton("Cancel")
    val buttonsPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0))
    buttonsPanel.add(cancelButton)
    buttonsPanel.add(okButton)

    southPanel.add(reviewPanel)
    southPanel.add(buttonsPanel)

    border = JBUI.Borders.empty(7)
    add(commentComponent, BorderLayout.CENTER)
    add(southPanel, BorderLayout.SOUTH)
    attachToReviewCheckBox.addActionListener {
      updateReviewTextComponent()
      // A review is suggested only the first time the check box is used and no review id is entered
      if (!suggestReviewFlag) {
        suggestReviewFlag = true
        if (attachToReviewCheckBox.isSelected && reviewTextField.isVisible) {
          val text = reviewTextField.text
          if (text.isEmpty()) {
            reviewSuggestingInProgress = true
            // The placeholder edit also fires the document listener, but reloadReviewTitle ignores
            // the field text while the suggestion flag is set.
            reviewTextField.text = UpsourceBundle.message("loading")
            updateReviewTextComponent()
            suggestReview(SuggestedReviewCallback(this))
            // Returning here skips focusing the field, which updateReviewTextComponent has just
            // disabled.
            return@addActionListener
          }
        }
      }
      if (attachToReviewCheckBox.isSelected) {
        focusReviewTextField()
      }
    }

    // The same callback is handed to the shortcut actions, so this flag check, not only the
    // disabled OK button, decides whether the edit is applied during a suggestion.
    setupOkAndCancel(this@NewDiscussionPanel, okButton, cancelButton, { ok ->
      if (ok) {
        if (!reviewSuggestingInProgress) {
          editingAppliedCallback?.run()
        }
      } else {
        editingCanceledCallback?.run()
      }
    })
    MnemonicHelper.init(this)

    // Grows the layout-computed preferred height by 80 px, for example 480x300 becomes 480x380,
    // leaving room for warnings added later by addWarnings.
    val size = preferredSize
    preferredSize = Dimension(size.width, size.height + 80)
    updateReviewTextComponent()
  }

  internal fun focusReviewTextField() {
    // The enabled and visible check runs at the deferred time, so a field hidden or disabled in
    // the meantime does not receive focus.
    Util.invokeLater {
      if (reviewTextField.isEnabled && reviewTextField.isVisible) {
        IdeFocusManager.getInstance(project).requestFocus(reviewTextField, true)
      }
    }
  }

  internal fun setReviewIdAndTitle(id: String, title: String) {
    reviewTextField.text = id
    setReviewTitle(title, id)
  }

  internal fun setReviewTitle(title: String, id: String) {
    // A single space instead of an empty string keeps the label one text line tall.
    reviewTitleLabel.text = if (title.length == 0) " " else title
    reviewTitleLabelSavedId = id
  }

  override fun dispose() {

  }

  /**
   * Calls runAfter directly when there is nothing new to load or no connector is available;
   * otherwise it hands runAfter to LoadReviewTitleTask, which runs in the background.
   */
  internal fun reloadReviewTitle(runAfter: () -> Unit) {
    val reviewId = if (reviewSuggestingInProgress) "" else reviewTextField.text
    val projectId = UpsourceProjectSettings.getInstance(project)?.projectId ?: ""
    if (reviewId.isNotEmpty() && projectId.isNotEmpty() && reviewTitleLabelSavedId != reviewId) {
      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null)
          runAfter()
        else
          Util.runInBackground(project,
              LoadReviewTitleTask(connector, projectId, reviewId, this,
                  runAfter))
      }, null, false)
    } else {
      runAfter()
    }
  }

  private fun suggestReview(callback: (ReviewDescriptor?) -> Unit) {
    // Project and revision ids are read here, before the authorization callback runs.
    val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
    val revisionId = this.revisionId
    AuthManager.getInstance(project)?.compute {
      // Suggesting a review needs a file, a revision, a project and API version 10 or later
      if (fileId != null && fileId.isNotEmpty() && revisionId != null && revisionId.isNotEmpty() && projectId != null && projectId.isNotEmpty() && it != null && it.apiVersion >= 10) {
        Util.runInBackground(project, SuggestReviewTask(it, projectId, revisionId, this, callback))
      } else {
        // A null result is passed to the callback whenever a precondition fails, including a
        // missing connector.
        callback(null)
      }
    }
  }

  /**
   * Returned by showPopup so the caller can show progress in the popup and then fill the panel
   * through loadingFinished.
   */
  class MyPopupInfo(val popup: JBPopup, private val panel: NewDiscussionPanel, val progressIndicator: ProgressIndicator) {
    /**
     * Applies the context review before the draft text, then appends mentions after that text and
     * adds warnings below the buttons; null ids, title and draft become empty strings.
     */
    fun loadingFinished(revisionId: String?, contextReviewId: String?, contextReviewTitle: String?, canAttachToAnyReview: Boolean, autoMentions: Collection<FullUserInfo>, warnings: Collection<JComponent>, draftText: String?) {
      panel.revisionId = revisionId
      panel.setContextReviewId(contextReviewId ?: "", contextReviewTitle ?: "", canAttachToAnyReview)
      panel.commentComponent.textArea.setText(draftText ?: "")
      panel.commentComponent.textArea.editorTextField.requestFocus()
      panel.addMentions(autoMentions)
      panel.addWarnings(warnings)
      panel.commentComponent.schedulePreviewUpdating()
    }
  }

  /**
   * Calls the client directly on the current thread; errors go to the logger, and missing review
   * details mean no participants, so the result is false.
   */
  internal fun checkIfMyReview(connector: UpsourceConnector, projectId: String, reviewId: String): Boolean {
    val errorConsumer = LoggingThrowableConsumer(LOG)
    val fullReviewDescriptor = connector.client.reviewsClient.loadReviewDetails(projectId, reviewId, errorConsumer)
    val participants = fullReviewDescriptor?.fullInfo?.participants ?: emptyList()
    val participantIds = participants.map { it.userId }
    return connector.getUserInfos(participantIds, errorConsumer).values.any { it.isMe }
  }

  internal fun updateReviewTextComponent() {
    // For example, check box ticked and no suggestion running enables the field; if either
    // condition fails, the field is disabled, while OK depends only on the suggestion flag.
    reviewTextField.isEnabled = attachToReviewCheckBox.isSelected && !reviewSuggestingInProgress
    okButton.isEnabled = !reviewSuggestingInProgress
  }

  fun addWarnings(warningComponents: Collection<JComponent>) {
    // The loop adds each warning as a row with a warning icon, and layout is refreshed once after
    // all rows are added.
    if (warningComponents.isEmpty()) return
    for (warningComponent in warningComponents) {
      val wrapper = NonOpaquePanel(BorderLayout())
      val iconLabel = JBLabel(UIUtil.getBalloonWarningIcon())
      iconLabel.border = JBUI.Borders.empty(0, 0, 0, 7)
      wrapper.add(iconLabel, BorderLayout.WEST)
      wrapper.add(warningComponent, BorderLayout.CENTER)
      wrapper.border = JBUI.Borders.empty(0, 10, 10, 10)
      southPanel.add(wrapper)
    }
    southPanel.revalidate()
    southPanel.repaint()
  }

  fun setContextReviewId(reviewId: String, reviewTitle: String, canChooseOtherReview: Boolean) {
    // With a free choice, the field and title are shown and filled; otherwise they are hidden and
    // cleared, and the check box label names the fixed review.
    if (canChooseOtherReview) {
      reviewTextField.isVisible = true
      reviewTitleLabel.isVisible = true
      setReviewIdAndTitle(reviewId, reviewTitle)
      attachToReviewCheckBox.isVisible = true
      attachToReviewCheckBox.text = UpsourceBundle.message("attach.discussion.to.review") + ":"
    } else {
      reviewTextField.isVisible = false
      reviewTitleLabel.isVisible = false
      setReviewIdAndTitle("", "")
      // In fixed mode an empty reviewId hides the check box, so nothing can be attached.
      attachToReviewCheckBox.isVisible = reviewId.length > 0
      attachToReviewCheckBox.text = UpsourceBundle.message("attach.discussion.to.review") + " " + reviewId
      predefinedReviewId = reviewId
    }
    // The box starts ticked only when a review id is known, so the default is to attach to the
    // context review.
    attachToReviewCheckBox.isSelected = reviewId.length > 0
    updateReviewTextComponent()
  }

  fun addMentions(mentions: Collection<FullUserInfo>) {
    for (info in mentions) {
      commentComponent.textArea.addMention(info)
      // Each mention is registered on the text area and then appended as "@name " after any
      // existing text.
      commentComponent.textArea.append("@" + info.name + " ")
    }
  }

  fun getReviewIdToAttach(): String? {
    if (attachToReviewCheckBox.isSelected) {
      // For example, with no predefined id and field text " 42 ", this returns "42"; an empty or
      // blank result, or an unticked box, gives null.
      val reviewId = predefinedReviewId?.takeUnless { it.isEmpty() } ?: reviewTextField.text.trim()
      if (reviewId.isNotEmpty()) {
        return reviewId
      }
    }
    return null
  }

  fun getText(): String {
    return commentComponent.textArea.getText()
  }

  fun setText(text: String) {
    commentComponent.textArea.setText(text)
  }

  companion object {

    internal val LOG = Logger.getInstance(NewDiscussionPanel::class.java)

    fun showPopup(project: Project,
                  fileId: String?,
                  relativePoint: RelativePoint,
                  showAttachToReviewByDefault: Boolean,
                  callback: (NewDiscussionPopupResult?) -> Unit): NewDiscussionPanel.MyPopupInfo {
      val panel = NewDiscussionPanel(project, fileId)
      // Starts without a context review; loadingFinished supplies the real one later.
      panel.setContextReviewId("", "", showAttachToReviewByDefault)
      val commandButton = ProgressCommandButton()
      val popup = createComponentPopupBuilder(panel, panel.commentComponent.textArea.editorTextField)
          .setLocateWithinScreenBounds(true)
          .setRequestFocus(true)
          .setFocusable(true)
          .setCancelKeyEnabled(false)
          .setResizable(true)
          .setMovable(true)
          .setMayBeParent(true)
          .setTitle(UpsourceBundle.message("new.discussion.popup.title"))
          .setCommandButton(commandButton)
          .createPopup()
      // Disposing the popup disposes the panel and with it the title alarm, which has the panel as
      // its parent.
      Disposer.register(popup, commandButton)
      Disposer.register(popup, panel)
      popup.show(relativePoint)
      // The text is read before it is cleared, and the result is built before the popup is
      // cancelled, because getReviewIdToAttach still reads the panel's controls.
      panel.editingAppliedCallback = Runnable {
        val text = panel.getText()
        panel.setText("")
        callback(NewDiscussionPopupResult(text, panel.getReviewIdToAttach(), true))
        popup.cancel()
      }
      panel.editingCanceledCallback = Runnable {
        panel.setText("")
        callback(null)
        popup.cancel()
      }
      // Passes the same caller callback to the close listener.
      popup.addListener(SaveDraftOnPopupCloseListener(panel, callback))
      return NewDiscussionPanel.MyPopupInfo(popup, panel,
          InPopupProgressIndicator(popup, commandButton, ModalityState.defaultModalityState()))
    }

    fun setupOkAndCancel(root: JComponent, okButton: JButton, cancelButton: JButton, callback: (ok: Boolean) -> Unit) {
      // The tooltip shows Cmd+Enter on macOS and Ctrl+Enter elsewhere, while Escape is shown for
      // cancel.
      okButton.toolTipText = KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, if (SystemInfo.isMac) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK))
      okButton.addActionListener { callback(true) }

      cancelButton.toolTipText = KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
      cancelButton.addActionListener { callback(false) }
      OkShortcutAction(root, callback)
      CancelShortcutAction(root, callback)
    }
  }
}
