/*
 * Finds the tool window pane inside a window's root pane and hands out its layered pane. It also
 * delegates creation of an authorization provider for a server URI.
 */
@file:JvmName("UtilitiesSpecific")

package com.jetbrains.upsource.idea.util

import com.intellij.toolWindow.ToolWindowPane
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.client.HttpSupportProvider
import com.jetbrains.upsource.idea.client.UpsourceAuthorizationProvider
import com.jetbrains.upsource.idea.client.UpsourceClientFactory
import java.net.URI
import javax.swing.JComponent
import javax.swing.JRootPane

/**
 * Returns null when no ToolWindowPane lies under rootPane.
 */
public fun getToolWindowLayeredPane(rootPane: JRootPane): JComponent? {
    val component = UIUtil.findComponentOfType(rootPane, ToolWindowPane::class.java)
    return component?.getLayeredPane()
}

/**
 * Passes its arguments unchanged to the provider factory; any Throwable it raises propagates.
 */
@Throws(Throwable::class)
public fun createAuthorizationProvider(clientFactory: UpsourceClientFactory, upsourceURI: URI, httpSupportProvider: HttpSupportProvider): UpsourceAuthorizationProvider? {
    return UpsourceAuthorizationProviderProvider.create(clientFactory, upsourceURI, httpSupportProvider)
}
