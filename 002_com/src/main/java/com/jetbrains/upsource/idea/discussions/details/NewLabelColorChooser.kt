/*
 * Color chooser used when a label is created from the manage-labels popup. When the user confirms
 * a name and a color, it closes the enclosing popup and passes both to the shared label-creating
 * helper, together with the project, connector and discussion it was built for. The popup is read
 * from a nullable AtomicReference only at confirmation time, so whichever popup is stored there at
 * that moment is the one closed.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.jetbrains.upsource.idea.client.LabelsClient
import com.jetbrains.upsource.idea.client.UpsourceConnector
import java.util.concurrent.atomic.AtomicReference

/**
 * A color chooser, which closes the popup and creates a label when user confirms their choice.
 */
internal class NewLabelColorChooser(labelsClient: LabelsClient,
                                 private val popup: AtomicReference<JBPopup?>,
                                 private val project: Project,
                                 private val connector: UpsourceConnector,
                                 private val discussionId: String)

    : ManageLabelsAction.MyColorChooser(labelsClient) {

    override fun onOkAction(labelName: String, colorId: String) {
        // The popup is closed before the label is created, so the chooser is gone even if creation
        // later fails; an unset popup reference is skipped.
        popup.get()?.closeOk(null)
        // Creation runs through the shared helper with the name and color the user confirmed.
        ManageLabelsAction.doCreateLabel(project, connector, discussionId, labelName, colorId)
    }
}
