/*
 * Provides an action that opens a popup for attaching and detaching labels on a loaded Upsource
 * discussion, and a second popup for creating a new label from a name and a colour. execute
 * fetches a connector through a callback, checks the API version and project id, and shows MyPopup
 * at the mouse position. MyPopup lists labels with the attached ones first and a null item last;
 * choosing a label flips it in its local labelIds set and sends the add or remove request in the
 * background. Choosing the null item closes the list and opens the chooser popup, and
 * doCreateLabel runs CreateAndAddLabelTask in the background.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.CommonBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.ColorIcon
import com.intellij.util.ui.JBUI
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.DiscussionLabel
import com.jetbrains.upsource.idea.client.LabelsClient
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion
import com.jetbrains.upsource.idea.util.ListPopupWithProgress
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.createComponentPopupBuilder
import com.jetbrains.upsource.idea.util.CENTERED_CHECKBOX_ICON
import icons.UpsourceIcons
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke

class ManageLabelsAction(component: JComponent) : PotentiallyInvisibleDiscussionBasedAction(UpsourceBundle.message("manage.discussion.labels.action.title"), null, UpsourceIcons.LABEL, component)
{
    override fun isVisible(connector: UpsourceConnector): Boolean
    {
        // Hidden on servers below MIN_API_VERSION: an apiVersion of 24 hides the action, 25 shows
        // it.
        return connector.apiVersion >= MIN_API_VERSION
    }

    override fun isEnabled(ui: DiscussionBaseUI): Boolean
    {
        // Enabled only for a LoadedDiscussion; execute casts again and returns if the discussion
        // is of another type.
        return ui.discussion is LoadedDiscussion
    }

    override fun execute(e: AnActionEvent, ui: DiscussionBaseUI)
    {
        val project = e.project ?: return
        val discussion = ui.discussion as? LoadedDiscussion ?: return
        // The connector arrives through a callback, so the popup is built inside the lambda rather
        // than after this call returns.
        AuthManager.getUpsourceConnector(project, { connector ->
            val settings = UpsourceProjectSettings.getInstance(project)
            val projectId = settings?.projectId
            // All of these cases return without any message: a null connector, an API version
            // below 25, or a null or empty projectId.
            if (connector == null || connector.apiVersion < MIN_API_VERSION || projectId == null || projectId.isEmpty())
            {
                return@getUpsourceConnector
            }
            val popup = MyPopup(project, connector, projectId, discussion)
            (e.inputEvent as? MouseEvent)?.let {
                popup.show(project, RelativePoint(it))
            }
        }, ProgressMode.DEAF, true)
    }

    /**
     * A fixed 24x24 colour swatch that draws a grey frame when selected and a rounded colour
     * square inside it.
     */
    private class MyColorComponent(val colorId: String, val color: Color) : NonOpaquePanel()
    {
        /**
         * The setter repaints so the frame appears or disappears as soon as selection changes.
         */
        var isSelected: Boolean = false
            set(value)
            {
                field = value
                repaint()
            }

        init
        {
            val size = Dimension(24, 24)
            preferredSize = size
            minimumSize = size
            maximumSize = size
        }

        override fun paintComponent(g: Graphics)
        {
            super.paintComponent(g)
            with(g as Graphics2D)
            {
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            }

            // draw selection rectangle
            if (isSelected)
            {
                g.color = JBColor(Gray._130, Gray._120)
                g.stroke = BasicStroke(2f)
                // The 2px stroke is centred on the path, so a rectangle from 1 to width-1 paints
                // pixels 0 to 2 and 22 to 24 on a 24px swatch and stays inside the bounds.
                g.drawRect(1, 1, width - 2, height - 2)
            }

            // draw color
            val inset = 4
            g.color = color
            // An inset of 4 on each side leaves a 16x16 rounded square on the 24px swatch, inside
            // the selection frame.
            g.fillRoundRect(inset, inset, width - inset * 2, height - inset * 2, 5, 5)
        }
    }

    /**
     * Lays out a name field at the top, a grid of colour swatches in the centre and an OK button
     * at the bottom; subclasses decide what happens with a valid name and colour through
     * onOkAction.
     */
    internal abstract class MyColorChooser(labelsClient: LabelsClient) : JPanel()
    {
        val labelNameField = JBTextField()
        /**
         * Swatches in the iteration order of supportedLabelColors; the selection getter and setter
         * both scan this list.
         */
        private val colorId2Component = ArrayList<MyColorComponent>()
        /**
         * lateinit because the button is only created partway through init; the document listener
         * and updateOkButton are set up after it so neither reaches an uninitialised field.
         */
        private lateinit var okButton: JButton

        init
        {
            layout = BorderLayout()

            labelNameField.emptyText.text = UpsourceBundle.message("create.new.label.popup.name.empty.text")
            labelNameField.addKeyListener(ColorChooserEnterKeyListener(this))
            val textFieldWrapper = NonOpaquePanel(labelNameField)
            textFieldWrapper.border = JBUI.Borders.empty(8, 8, 0, 8)
            add(textFieldWrapper, BorderLayout.NORTH)

            val id2Color = labelsClient.supportedLabelColors
            val colCount = 8
            // Rounds up to whole rows with 8 columns: 16 colours give 15/8+1 = 2 rows, 17 give
            // 16/8+1 = 3, and 0 colours give -1/8+1 = 1 row, since Int division truncates toward
            // zero.
            val rowCount = (id2Color.size - 1) / colCount + 1
            val colorPanel = NonOpaquePanel(GridLayout(rowCount, colCount, 0, 0))
            colorPanel.border = JBUI.Borders.empty(6, 6, 6, 6)
            for ((id, color) in id2Color)
            {
                val component = MyColorComponent(id, color)
                colorId2Component.add(component)
                // Each swatch gets its own listener, built with this chooser and that swatch's
                // colour id.
                ColorSwatchClickListener(this, id).installOn(component)
                colorPanel.add(component)
            }
            add(colorPanel, BorderLayout.CENTER)

            this.okButton = JButton(CommonBundle.getOkButtonText())
            // The tooltip shows the text of the Enter keystroke.
            okButton.toolTipText = KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
            okButton.addActionListener { okButtonPressed() }
            val buttonPanel = NonOpaquePanel(BorderLayout())
            buttonPanel.border = JBUI.Borders.empty(0, 8, 8, 8)
            buttonPanel.add(okButton, BorderLayout.WEST)
            add(buttonPanel, BorderLayout.SOUTH)

            labelNameField.document.addDocumentListener(LabelNameChangeListener(this))
            // Runs once at construction, when the field is empty and no swatch is selected, so OK
            // starts disabled.
            updateOkButton()
        }

        fun okButtonPressed()
        {
            val colorId = selectedColorId
            val labelName = labelName
            // Repeats the check from updateOkButton, so onOkAction only ever receives a non-empty
            // trimmed name and a selected colour id, whoever calls this method.
            if (labelName.isNotEmpty() && colorId != null)
            {
                onOkAction(labelName, colorId)
            }
        }

        protected abstract fun onOkAction(labelName: String, colorId: String)

        /**
         * Trimmed, so a name of only spaces counts as empty and keeps OK disabled.
         */
        private val labelName: String
            get() = labelNameField.text.trim()

        fun updateOkButton()
        {
            okButton.isEnabled = labelName.isNotEmpty() && selectedColorId != null
        }

        private val selectedColorId: String?
            get()
            {
                // Returns the first selected swatch's id; setSelectedColorId leaves at most one
                // swatch selected.
                for (colorComponent in colorId2Component)
                {
                    if (colorComponent.isSelected)
                    {
                        return colorComponent.colorId
                    }
                }
                return null
            }

        fun setSelectedColorId(colorId: String)
        {
            for (colorComponent in colorId2Component)
            {
                // Selects the matching swatch and clears every other; an id that matches no swatch
                // clears them all. This does not call updateOkButton.
                colorComponent.isSelected = colorId == colorComponent.colorId
            }
        }
    }

    companion object
    {
        internal val LOG = Logger.getInstance(ManageLabelsAction::class.java)

        // Shared by isVisible and by the check in execute's callback.
        private val MIN_API_VERSION = 25

        internal fun showCreateNewLabelPopup(project: Project, connector: UpsourceConnector, discussionId: String, screenPoint: Point)
        {
            // Without a labels client no popup is shown.
            val labelsClient = connector.client.labelsClient ?: return
            // The chooser is constructed before the popup exists, so it is given this holder,
            // which is filled after createPopup.
            val popupRef = AtomicReference<JBPopup?>()
            val colorChooserComponent = NewLabelColorChooser(labelsClient,
                    popupRef, project, connector, discussionId)

            val popup: JBPopup = createComponentPopupBuilder(colorChooserComponent, colorChooserComponent.labelNameField)
                    .setLocateWithinScreenBounds(true)
                    .setRequestFocus(true)
                    .setFocusable(true)
                    .setResizable(true)
                    .setMovable(true)
                    .setMayBeParent(true)
                    .setTitle(UpsourceBundle.message("create.new.label.popup.title"))
                    .createPopup()
            // NewLabelColorChooser gets the popup through popupRef, which is only filled here after
            // createPopup, so the popup exists before the chooser can use it.
            popupRef.set(popup)

            popup.show(RelativePoint(screenPoint))
        }

        internal fun doCreateLabel(project: Project, connector: UpsourceConnector, discussionId: String, labelName: String, colorId: String)
        {
            // Returns silently when the settings or project id are missing.
            val projectId = UpsourceProjectSettings.getInstance(project)?.projectId ?: return
            Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("adding.discussion.label.progress"),
                    CreateAndAddLabelTask(connector, projectId, labelName, colorId, project, discussionId))
        }
    }

    /**
     * Keeps its own copy of attached label ids, which drives both the list order and the toggling
     * in onItemChosen.
     */
    internal class MyPopup(private val project: Project,
                           private val connector: UpsourceConnector,
                           private val projectId: String,
                           private val discussion: LoadedDiscussion)
        : ListPopupWithProgress<MyPopupItem>(UpsourceBundle.message("manage.discussion.labels.action.title"), 15, 100, false)
    {
        /**
         * A new mutable set built from the discussion's labels; toggling it does not change
         * discussion.labels.
         */
        internal val labelIds = discussion.labels.map { it.id }.toMutableSet()

        init
        {
            listRenderer = LabelListCellRenderer(this)
        }

        override fun loadData(filter: String): List<MyPopupItem>
        {
            val client = connector.client.labelsClient!!
            val labelsInfo = client.getLabelsInfo(projectId, NotifyingThrowableConsumer(project, ManageLabelsAction.LOG))

            val result = ArrayList<MyPopupItem>()
            if (labelsInfo != null)
            {
                // Predefined labels come before custom ones, and each filter below keeps that
                // order within its group.
                val allLabels = labelsInfo.predefinedLabels + labelsInfo.customLabels
                // add selected labels first
                result.addAll(allLabels.filter { labelIds.contains(it.id) }.map(::MyPopupItem))
                // then add unselected labels
                result.addAll(allLabels.filter { !labelIds.contains(it.id) }.map(::MyPopupItem))
            }
            // The null-label item is added even when labelsInfo is null, so "create new label" is
            // offered after a failed load too.
            result.add(MyPopupItem(null)) // create new label
            return result
        }

        override fun onItemChosen(selectedValue: MyPopupItem)
        {
            val label = selectedValue.label
            val labelId = label?.id

            if (labelId == null)
            {
                // The list's screen position is read before cancel so the creation popup opens in
                // the same place.
                val screenPoint = innerPopup.locationOnScreen
                innerPopup.cancel()
                ManageLabelsAction.showCreateNewLabelPopup(project, connector, discussion.discussionId, screenPoint)
                return
            }

            val attach: Boolean
            // Flips membership: an attached id is detached and an unattached one attached, and the
            // list is repainted at once without waiting for the server.
            if (labelIds.contains(labelId))
            {
                labelIds.remove(labelId)
                attach = false
            }
            else
            {
                labelIds.add(labelId)
                attach = true
            }
            innerPopup.content.repaint()

            val progressMessage = if (attach)
                UpsourceBundle.message("adding.discussion.label.progress")
            else
                UpsourceBundle.message("removing.discussion.label.progress")
            // The request runs as a background task; errors go to a NotifyingThrowableConsumer
            // with this class's logger.
            Util.runUnderProgress(project, ProgressMode.BACKGROUND, progressMessage, object : SimpleTask()
            {
                override fun run()
                {
                    attachOrDetachDiscussionLabel(labelId, attach)
                }
            })
        }

        public override fun getPresentationString(value: MyPopupItem): String
        {
            // A null label is the create-new entry and shows its own text.
            return if (value.label != null) value.label.name else UpsourceBundle.message("create.new.label.popup.item")
        }

        private fun attachOrDetachDiscussionLabel(labelId: String, attach: Boolean)
        {
            val client = connector.client.discussionsClient
            if (attach)
            {
                client.addDiscussionLabel(projectId, discussion.discussionId, labelId,
                        NotifyingThrowableConsumer(project, ManageLabelsAction.LOG))
            }
            else
            {
                client.removeDiscussionLabel(projectId, discussion.discussionId, labelId,
                        NotifyingThrowableConsumer(project, ManageLabelsAction.LOG))
            }
        }
    }

    /**
     * label is null only for the trailing "create new label" entry.
     */
    internal class MyPopupItem(val label: DiscussionLabel?)

    /**
     * A 15px colour icon that also paints the centred checkbox icon on top when isSelected is
     * true.
     */
    internal class CheckboxColorIcon(color: Color, private val isSelected: Boolean) : ColorIcon(15, color)
    {
        override fun paintIcon(component: Component, g: Graphics, i: Int, j: Int)
        {
            super.paintIcon(component, g, i, j)
            if (isSelected)
            {
                CENTERED_CHECKBOX_ICON.paintIcon(component, g, i, j)
            }
        }
    }
}
