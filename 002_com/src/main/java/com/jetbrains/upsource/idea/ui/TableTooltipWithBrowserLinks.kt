/*
 * Adds a row and a column index to the browser-link tooltip, carried unchanged as read-only
 * properties alongside its component, point and text.
 */
package com.jetbrains.upsource.idea.ui

import java.awt.Point

import javax.swing.JComponent

class TableTooltipWithBrowserLinks(component: JComponent,
                                   point: Point,
                                   text: String,
                                   public val row: Int,
                                   public val column: Int) : TooltipWithBrowserLinks(component, point, text)
