/*
 * Keeps a status bar label in step with the project's connection to the server configured in its
 * settings. After the project is initialized, it connects, works out a State from the settings,
 * the auth manager's offline mode and the project-id detector, and pushes that state into a widget
 * that is created on first use. A change to the server URL or project id, and each detector scan
 * event, repeat this connect-and-refresh path. Given a mouse event, showPopupMenu loads project
 * names from a cache or under a progress popup and opens an action menu for choosing a project,
 * editing path mappings, rescanning and related actions. The companion builds a greyed
 * disconnected icon for light and dark themes from the small logo.
 */
package com.jetbrains.upsource.idea

import com.intellij.ide.DataManager
import com.intellij.ide.IdeEventQueue
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.AbstractProjectComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.util.Function
import com.intellij.util.ImageLoader
import com.intellij.util.RetinaImage
import com.intellij.util.ui.ImageUtil
import com.intellij.util.ui.JBImageIcon
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.markdown.MarkdownUtil
import com.jetbrains.upsource.idea.feed.UpsourceFeedToolWindowFactory
import com.jetbrains.upsource.idea.feed.UpsourceFeedToolWindowPanel
import com.jetbrains.upsource.idea.feed.notifications.IdeNotificationsManager
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.activateAndSelectContent
import com.jetbrains.upsource.idea.util.runWhenProjectIsInitialized
import icons.UpsourceIcons
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.event.HyperlinkEvent

class StatusBarConnectionIndicatorManager(project: Project) : AbstractProjectComponent(project) {

    /**
     * Stays null until addWidgetIfNecessary finds a status bar for the project; every later
     * setState call tries to create it again, so the widget can appear late.
     */
    internal var widget: MyStatusBarWidget? = null

    override fun initComponent() {
        // Waits for project initialization and then queues doInit with Util.invokeLater, so the
        // first connection and widget creation do not run inside initComponent itself.
        runWhenProjectIsInitialized(myProject) {
            Util.invokeLater { doInit() }
        }
    }

    private fun doInit() {
        // The first refresh passes false, so opening a project never shows the project-not-found
        // notification.
        connectAndUpdateStatusIndicators(reportNotification = false)
        val settings = UpsourceProjectSettings.getInstance(myProject)
        if (settings != null) {
            // These values are taken once, when doInit runs. The listener compares against them
            // rather than against the last values it saw. If the URL goes from A to B, every later
            // settings event that still shows B reconnects again.
            val upsourceUrl = settings.upsourceUrl
            val projectId = settings.projectId
            settings.addListener {
                val s = UpsourceProjectSettings.getInstance(myProject)
                if (s != null) {
                    val newProjectId = s.projectId
                    val newUpsourceUrl = s.upsourceUrl
                    if (newProjectId != projectId || newUpsourceUrl != upsourceUrl) {
                        connectAndUpdateStatusIndicators(false)
                    }
                }
            }
        }
        // Scan events pass true, so a scan that ends without a project id can report the problem
        // to the user.
        val detector = UpsourceProjectIdsDetector.getInstance(myProject)
        if (detector != null) {
            detector.addScanningListener {
                connectAndUpdateStatusIndicators(reportNotification = true)
            }
        }
    }

    /**
     * The connector passed to the callback is not used. Connecting only refreshes the auth state,
     * and updateStatusIndicators then reads everything again from settings.
     */
    private fun connectAndUpdateStatusIndicators(reportNotification: Boolean) {
        // connect in order to update the state
        AuthManager.getUpsourceConnector(myProject, {
            updateStatusIndicators(reportNotification)
        }, null, true)
    }

    /**
     * Checks run in a fixed order: an empty URL gives NOT_CONFIGURED, a missing auth manager or
     * offline mode gives DISCONNECTED, and an empty project id gives SCANNING_PROJECTS or
     * PROJECT_NOT_FOUND. Anything else is CONNECTED. For example, a set URL, online mode and a
     * null project id (notNullize turns it into "") while the detector is scanning gives
     * SCANNING_PROJECTS.
     */
    fun updateStatusIndicators(reportNotification: Boolean) {
        val settings = UpsourceProjectSettings.getInstance(myProject)
        if (settings == null) return
        val upsourceUrl = settings.upsourceUrl
        val projectId = StringUtil.notNullize(settings.projectId)
        val state: StatusBarConnectionIndicatorManager.State
        if (upsourceUrl.isEmpty()) {
            state = StatusBarConnectionIndicatorManager.State.NOT_CONFIGURED
        } else {
            val authManager = AuthManager.getInstance(myProject)
            val connected = authManager != null && !authManager.isOfflineMode()
            if (!connected) {
                state = StatusBarConnectionIndicatorManager.State.DISCONNECTED
            } else if (projectId.isEmpty()) {
                val detector = UpsourceProjectIdsDetector.getInstance(myProject)
                // Returning here skips setState, so the widget keeps whatever state it showed
                // before.
                if (detector == null) return // if no detector, do nothing
                if (detector.isScanning()) {
                    state = StatusBarConnectionIndicatorManager.State.SCANNING_PROJECTS
                } else {
                    state = StatusBarConnectionIndicatorManager.State.PROJECT_NOT_FOUND
                    // The notification is shown only when no scan is running and the caller asked
                    // for reporting, which is the scan-listener path.
                    if (reportNotification) showProjectNotFoundNotification(detector.lastProblem)
                }
            } else {
                state = StatusBarConnectionIndicatorManager.State.CONNECTED
                // Markdown support is set up only once a project is bound and connected.
                MarkdownUtil.initializeIfNecessary()
            }
        }
        // This also creates the widget on the first call if a status bar is available by then.
        setState(state, upsourceUrl, projectId)
    }

    private fun showProjectNotFoundNotification(problem: String?) {
        // The bundle message contains links whose descriptions are the two action ids. A non-empty
        // problem text is appended after two line breaks.
        Util.reportNotification(myProject,
                "Upsource Request Error",
                NOTIFICATION_MESSAGE + if (problem != null && !problem.isEmpty()) "<br><br>" + problem else "",
                NotificationType.ERROR,
                object : NotificationListener.Adapter() {
                    override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
                        val description = e.description
                        // "choose" anchors the project list popup to the status bar component. If
                        // the frame, status bar or component is missing, nothing is shown.
                        if (description == CHOOSE_ACTION_ID) {
                            val ideFrame = WindowManager.getInstance().getIdeFrame(myProject)
                            if (ideFrame != null) {
                                val statusBar = ideFrame.getStatusBar()
                                if (statusBar != null) {
                                    val component = statusBar.getComponent()
                                    if (component != null) {
                                        val title = UpsourceBundle.message("choose.upsource.project.title")
                                        showFullProjectsListPopup(title, component)
                                    }
                                }
                            }
                        } else if (description == UNBIND_ACTION_ID) {
                            val instance = UpsourceProjectSettings.getInstance(myProject)
                            instance?.unbind()
                        }
                        // The notification expires after any link click, including a link whose
                        // description matches neither id.
                        notification.expire()
                    }
                })
    }

    private fun setState(state: StatusBarConnectionIndicatorManager.State, url: String, projectId: String) {
        addWidgetIfNecessary()
        if (widget != null) {
            widget!!.setState(state, url, projectId)
        }
    }

    /**
     * The widget is created only once. Its visibility is set from the global settings before it is
     * added, so a hidden indicator never appears, even briefly.
     */
    private fun addWidgetIfNecessary() {
        if (widget != null) return
        val statusBar = WindowManager.getInstance().getStatusBar(myProject)
        if (statusBar != null) {
            widget = MyStatusBarWidget()
            updateWidgetVisibility()
            // The anchor string places the widget after the widget with that ID in the status bar.
            statusBar.addWidget(widget!!, "after ReadOnlyAttribute", myProject)
        }
    }

    fun updateWidgetVisibility() {
        val label = widget?.getComponent()
        if (label != null) {
            val state = UpsourceGlobalSettings.getInstance().getState()
            // If the global state is null, the label is hidden.
            label.setVisible(state?.isShowIndicator ?: false)
        }
    }

    private fun showFullProjectsListPopup(popupTitle: String, contextComponent: Component) {
        // If no connector is delivered, nothing happens. The popup is placed above the context
        // component, sized from its inner popup.
        AuthManager.getUpsourceConnector(myProject, { connector ->
            if (connector != null) {
                val popup = FullProjectsListPopup(popupTitle, connector, this@StatusBarConnectionIndicatorManager)
                popup.show(myProject, computeRelativePoint(contextComponent, popup.innerPopup))
            }
        }, true)
    }

    /**
     * Does nothing when the project has no settings instance.
     */
    internal fun clearAndRunScanning() {
        val instance = UpsourceProjectSettings.getInstance(myProject)
        if (instance != null) clearAndRunScanning(myProject, instance)
    }

    /**
     * Calls back with an empty map when no URL is configured or the project is disposed. Calls
     * back directly when the cache covers every id. Otherwise LoadProjectNamesTask runs under a
     * progress popup placed like the final menu, and the callback is handed to that task.
     */
    private fun loadProjectNames(connector: UpsourceConnector, projectIds: Collection<String>, popupTitle: String,
                                 contextComponent: Component, callback: (Map<String, String>) -> Unit) {
        val settings = UpsourceProjectSettings.getInstance(myProject)
        val upsourceUrl = if (settings != null) settings.upsourceUrl else null
        if (upsourceUrl != null && !upsourceUrl.isEmpty()) {
            val projectId2Name = connector.getCachedProjectNames(projectIds)
            // A cache hit needs a name for every requested id. For example, with 3 ids and 2
            // cached names, 2 is not 3, so all names are loaded again.
            if (projectId2Name.size == projectIds.size) {
                // all names are locally cached
                callback(projectId2Name)
                return
            }
            if (myProject.isDisposed()) {
                callback(emptyMap<String, String>())
                return
            }
            val function = Function<JBPopup, RelativePoint> { popup ->
                computeRelativePoint(contextComponent, popup)
            }
            val state = ModalityState.defaultModalityState()
            Util.runUnderPopupProgress(
                    popupTitle,
                    function,
                    state,
                    LoadProjectNamesTask(popupTitle, connector, projectIds, callback, myProject)
            )
        } else {
            callback(emptyMap<String, String>())
        }
    }

    internal fun showPopupMenu(e: MouseEvent) {
        val state = UpsourceProjectSettings.getNotNullState(myProject)
        // The keys of the root-URL map are the project ids the menu offers. The map is assumed to
        // be non-null.
        val projectIdsSet = state.projectId2RootUrl!!.keys
        val chosenProjectId = state.chosenProjectId
        val popupTitle: String
        // With no ids, the title is "No Project Detected". With a non-empty chosen id, it names
        // that id. Otherwise it uses the generic choose title.
        popupTitle = if (projectIdsSet.isEmpty()) "No Project Detected" else if (chosenProjectId != null && !chosenProjectId.isEmpty()) "Current Project: '" + chosenProjectId + "'" else UpsourceBundle.message("choose.upsource.project.title")
        val callback: (Map<String, String>) -> Unit = { projectId2Name ->
            doShowPopupMenu(projectId2Name, chosenProjectId, popupTitle, e.getComponent())
        }
        // With no ids, the connector step is skipped and the menu shows only the fixed actions.
        if (!projectIdsSet.isEmpty()) {
            AuthManager.getUpsourceConnector(myProject, { connector ->
                if (connector != null) {
                    loadProjectNames(connector, projectIdsSet, popupTitle, e.getComponent(), callback)
                }
            }, true)
        } else {
            callback(emptyMap<String, String>())
        }
    }

    private fun doShowPopupMenu(projectId2Name: Map<String, String>, chosenProjectId: String?, popupTitle: String,
                                contextComponent: Component) {
        // Ids are ordered by their display names, not by the ids themselves.
        val projectIds = projectId2Name.keys.sortedWith(Comparator<String> { s1, s2 -> Comparing.compare(projectId2Name[s1], projectId2Name[s2]) })
        val group = DefaultActionGroup()
        if (!projectIds.isEmpty()) {
            for (projectId in projectIds) {
                group.add(MyChooseProjectAction(projectId, projectId2Name[projectId]!!))
            }
            group.addSeparator()
        }
        // The label changes depending on whether any project entries sit above the separator.
        val showFullProjectsActionTitle = if (projectIds.isEmpty()) "Choose Manually..." else "Switch Project..."
        group.add(MyShowFullProjectsListAction(showFullProjectsActionTitle, popupTitle, contextComponent))
        if (chosenProjectId != null && !chosenProjectId.isEmpty()) {
            group.add(EditPathMappingAction(chosenProjectId))
        }
        group.add(RescanProjectsAction(this))
        group.add(MyConfigureNotificationsAction())
        group.add(ActionManager.getInstance().getAction("Upsource.ChangeUser"))
        group.add(MyOpenNewsFeedAction())
        val dataContext = DataManager.getInstance().getDataContext(contextComponent)
        val popup = JBPopupFactory.getInstance().createActionGroupPopup(popupTitle, group, dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true)
        // While popup is set on the widget, updateWidget clears the tooltip so it does not cover
        // the menu.
        widget!!.popup = popup
        popup.addListener(StatusBarPopupCloseListener(this))
        popup.show(computeRelativePoint(contextComponent, popup))
        // Ties the popup's disposal to the project.
        Disposer.register(myProject, popup)
        // Default focus is requested only after IDE focus settles, so the new popup gets it.
        IdeFocusManager.getInstance(myProject).doWhenFocusSettlesDown {
            IdeEventQueue.getInstance().getPopupManager().requestDefaultFocus(false)
        }
        // Refreshes the widget now that popup is set, which drops the tooltip.
        widget!!.updateWidget()
    }

    /**
     * Returns true only when the dialog is confirmed and settings exist. It then stores both the
     * root URL and the file-id prefix for the id and applies the changed state through loadState.
     * The reset flag is passed straight to the dialog.
     */
    internal fun editPathMapping(projectId: String, reset: Boolean): Boolean {
        val dialog = ProjectPathMappingDialog(myProject, projectId, reset)
        if (dialog.showAndGet()) {
            val settings = UpsourceProjectSettings.getInstance(myProject)
            if (settings != null) {
                val state = settings.getState()
                val projectId2RootUrl = state.projectId2RootUrl!!
                projectId2RootUrl[projectId] = dialog.getProjectRootUrl()
                val projectId2FileIdPrefix = state.projectId2FileIdPrefix!!
                projectId2FileIdPrefix[projectId] = dialog.getFileIdPrefix()
                settings.loadState(state)
                return true
            }
        }
        return false
    }

    /**
     * Only CONNECTED shows the normal logo. Every other state shows DISCONNECTED_ICON and a
     * matching tooltip.
     */
    enum class State {
        CONNECTED, DISCONNECTED, NOT_CONFIGURED, PROJECT_NOT_FOUND, SCANNING_PROJECTS
    }


    /**
     * Draws itself through its own JBLabel, so getPresentation returns null, and install and
     * dispose do nothing. The label is refreshed when unread feed items change.
     */
    internal inner class MyStatusBarWidget : CustomStatusBarWidget {

        internal var state = StatusBarConnectionIndicatorManager.State.NOT_CONFIGURED
        private var url: String = ""
        private var projectId: String = ""
        private val component: JBLabel
        /**
         * Set while the action menu is open. A non-null value makes updateWidget show no tooltip.
         */
        var popup: JBPopup? = null

        override fun getComponent(): JBLabel {
            return component
        }

        init {
            component = JBLabel()
            component.setBorder(IdeBorderFactory.createEmptyBorder(0, 4, 0, 4))
            component.addMouseListener(StatusBarWidgetClickListener(this, this@StatusBarConnectionIndicatorManager))
            // The widget is passed as the parent disposable for this listener.
            IdeNotificationsManager.getInstance(myProject).addUnreadItemsChangedListener({
                updateWidget()
            }, this)
        }

        override fun ID(): String {
            return WIDGET_ID
        }

        override fun getPresentation(type: StatusBarWidget.PlatformType): StatusBarWidget.WidgetPresentation? {
            return null
        }

        override fun install(statusBar: StatusBar) {
        }

        override fun dispose() {
        }

        /**
         * Stores all three values before refreshing, because the icon and tooltip read them.
         */
        fun setState(state: StatusBarConnectionIndicatorManager.State, url: String, projectId: String) {
            this.state = state
            this.url = url
            this.projectId = projectId
            updateWidget()
        }

        private fun buildIcon(): Icon {
            if (state !== StatusBarConnectionIndicatorManager.State.CONNECTED) return DISCONNECTED_ICON
            return UpsourceIcons.LOGO_SMALL
        }

        /**
         * A null login with force set makes the CONNECTED branch start a background login lookup
         * for this widget.
         */
        fun updateWidget() {
            updateWidget(null, true)
        }

        /**
         * Passing a login, or force set to false, skips the background lookup, so the tooltip is
         * built only from what was passed.
         */
        internal fun updateWidget(currentLogin: String?, force: Boolean) {
            component.setIcon(buildIcon())
            var s: String?
            if (popup != null) {
                s = null
            } else {
                when (state) {
                    State.CONNECTED -> {
                        if (currentLogin == null && force) {
                            val instance = AuthManager.getInstance(myProject)
                            instance?.compute({ connector ->
                                if (connector != null) {
                                    Util.runInBackground(myProject, LoadCurrentUserLoginTask(connector, this@MyStatusBarWidget))
                                }
                            })
                        }
                        // For example, URL u, project id p and a null or empty login give three
                        // lines with no "Logged in as" line.
                        s = "Upsource Connection\nURL: " + url + "\nProject ID: " + projectId + if (currentLogin == null || currentLogin.isEmpty()) "" else "\nLogged in as: " + currentLogin
                    }
                    State.DISCONNECTED -> s = "Upsource: click to connect to " + url
                    State.NOT_CONFIGURED -> s = "Upsource: click to configure"
                    State.PROJECT_NOT_FOUND -> s = "Upsource project not found. Click to retry or choose manually."
                    State.SCANNING_PROJECTS -> s = UpsourceBundle.message("scanning.project.ids")
                }
            }
            // A null value removes the tooltip.
            component.setToolTipText(s)
        }
    }

    private inner class MyConfigureNotificationsAction : DumbAwareAction(UpsourceBundle.message("configure.notifications.action.text")) {

        override fun actionPerformed(e: AnActionEvent) {
            ShowSettingsUtil.getInstance().showSettingsDialog(myProject, UpsourceGlobalConfigurable::class.java)
        }
    }

    /**
     * The text is set with mnemonic parsing turned off, so project names show exactly as given.
     */
    private inner class MyChooseProjectAction internal constructor(private val projectId: String, projectName: String) : DumbAwareAction() {

        init {
            this.templatePresentation.setText(projectName, false)
        }

        override fun actionPerformed(e: AnActionEvent) {
            val settings = UpsourceProjectSettings.getInstance(myProject)
            if (settings != null) {
                val state = settings.getState()
                val projectId2RootUrl = state.projectId2RootUrl!!
                // A project that has no root URL mapping yet is chosen only if the user confirms
                // the mapping dialog.
                if (projectId2RootUrl.containsKey(projectId) || editPathMapping(projectId, false)) {
                    state.chosenProjectId = projectId
                    settings.loadState(state)
                }
            }
        }
    }

    /**
     * Reopens the full project list popup, anchored to the component that opened the menu.
     */
    private inner class MyShowFullProjectsListAction internal constructor(title: String, private val popupTitle: String, private val component: Component) : DumbAwareAction(title) {

        override fun actionPerformed(e: AnActionEvent) {
            showFullProjectsListPopup(popupTitle, component)
        }
    }

    /**
     * Passes reset as true to the mapping dialog for the currently chosen project.
     */
    private inner class EditPathMappingAction internal constructor(private val chosenProjectId: String) : DumbAwareAction("Edit Path Mapping...") {

        override fun actionPerformed(e: AnActionEvent) {
            editPathMapping(chosenProjectId, true)
        }
    }

    /**
     * Activates the feed tool window and selects its feed panel, if the tool window exists.
     */
    internal inner class MyOpenNewsFeedAction : DumbAwareAction(UpsourceBundle.message("open.newsfeed.action.text")) {

        override fun actionPerformed(e: AnActionEvent) {
            val toolWindow = UpsourceFeedToolWindowFactory.getToolWindow(myProject)
            if (toolWindow != null) {
                toolWindow.activateAndSelectContent(
                        UpsourceFeedToolWindowPanel::class.java,
                        ReloadFeedContentCallback
                )
            }
        }
    }

    companion object {
        internal val LOG = Logger.getInstance(StatusBarConnectionIndicatorManager::class.java)
        const val WIDGET_ID = "upsource_connection_status"
        /**
         * These strings are the link descriptions matched in the notification listener, and they
         * are passed into the bundle message below.
         */
        private const val CHOOSE_ACTION_ID = "choose"
        private const val UNBIND_ACTION_ID = "unbind"
        private val NOTIFICATION_MESSAGE = UpsourceBundle.message("project.not.found.notification", CHOOSE_ACTION_ID, UNBIND_ACTION_ID)

        /**
         * Assigned in the companion init block below.
         */
        private val DISCONNECTED_ICON: Icon

        /**
         * Fails with an exception if the component is not registered for the project.
         */
        fun getInstance(project: Project): StatusBarConnectionIndicatorManager {
            return project.getComponent(StatusBarConnectionIndicatorManager::class.java)!!
        }

        /**
         * The popup's bottom edge sits on the component's top, and right edges align when there is
         * room. For example, width 400 and popup 300x200 give point (100, -200). Width 100 gives x
         * = max(0, -200) = 0.
         */
        private fun computeRelativePoint(component: Component, popup: JBPopup): RelativePoint {
            // Make it appear above the component
            val dimension = popup.getContent().getPreferredSize()
            return RelativePoint(component, Point(Math.max(0, component.getWidth() - dimension.width), -dimension.height))
        }

        init {
            // Both variants are built once, and the theme is checked on each size or paint call,
            // so switching to or from Darcula needs no rebuild.
            DISCONNECTED_ICON = object : Icon {
                private val myLight: Icon
                private val myDarcula: Icon

                private val icon: Icon
                    get() = if (UIUtil.isUnderDarcula()) myDarcula else myLight


                init {
                    myLight = createDisconnectedIcon(false)
                    myDarcula = createDisconnectedIcon(true)
                }

                override fun getIconWidth(): Int {
                    return icon.iconWidth
                }

                override fun getIconHeight(): Int {
                    return icon.iconHeight
                }

                override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
                    icon.paintIcon(c, g, x, y)
                }
            }
        }

        private fun createDisconnectedIcon(forDarcula: Boolean): Icon {
            val icon = UpsourceIcons.LOGO_SMALL
            // On retina the logo is drawn at double size. For example, a 16x16 logo becomes a
            // 32x32 image that RetinaImage later reports at the original size.
            val scale = if (UIUtil.isRetina()) 2 else 1
            val image = Util.createBufferedImage(scale * icon.iconWidth, scale * icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.setColor(UIUtil.TRANSPARENT_COLOR)
            g.fillRect(0, 0, icon.iconWidth, icon.iconHeight)
            g.scale(scale.toDouble(), scale.toDouble())
            icon.paintIcon(null, g, 0, 0)
            g.dispose()
            // DisconnectedIconFilter greys the rendered logo, with a separate variant for Darcula.
            var filteredImage = ImageUtil.filter(image, DisconnectedIconFilter(forDarcula))
            if (UIUtil.isRetina()) filteredImage = RetinaImage.createFrom(filteredImage, 2, ImageLoader.ourComponent)
            return JBImageIcon(filteredImage)
        }

        /**
         * Blends each RGB channel toward the background and keeps the original alpha. A pixel
         * equal to the transparent color is returned unchanged.
         */
        internal fun makeTransparent(rgba: Int, background: Color, transparency: Double): Int {
            if (rgba == UIUtil.TRANSPARENT_COLOR.rgb) return rgba
            val color = Color(rgba, true)
            val r = makeTransparent(transparency, color.red, background.red)
            val g = makeTransparent(transparency, color.green, background.green)
            val b = makeTransparent(transparency, color.blue, background.blue)
            return Color(r, g, b, color.alpha).rgb
        }

        private fun makeTransparent(transparency: Double, channel: Int, backgroundChannel: Int): Int {
            // For example, channel 200, background 100 and transparency 0.25 give 100*0.75 +
            // 200*0.25 = 125. Truncation and clamping keep the result within 0..255.
            val c = (backgroundChannel * (1 - transparency) + channel * transparency).toInt()
            return Math.max(0, Math.min(255, c))
        }

        /**
         * Clears every project mapping and the chosen id and applies the emptied state. The
         * detector, if present, then schedules a new scan, whose events refresh the indicator
         * through the listener added in doInit.
         */
        fun clearAndRunScanning(project: Project, settings: UpsourceProjectSettings) {
            val state = settings.getState()
            val projectId2RootUrl = state.projectId2RootUrl!!
            projectId2RootUrl.clear()
            val projectId2FileIdPrefix = state.projectId2FileIdPrefix!!
            projectId2FileIdPrefix.clear()
            state.chosenProjectId = ""
            settings.loadState(state)
            val instance = UpsourceProjectIdsDetector.getInstance(project)
            if (instance != null) instance.scheduleProjectScanning(true)
        }
    }
}
