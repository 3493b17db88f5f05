// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm.impl;

import javax.swing.JPanel;

/**
 * Empty here, unlike the platform's decorator, which wraps tool window content.
 */
public class InternalDecorator extends JPanel {
}
