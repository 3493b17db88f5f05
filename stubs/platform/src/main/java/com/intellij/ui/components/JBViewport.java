// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components;

import javax.swing.JViewport;

public class JBViewport extends JViewport {
}
