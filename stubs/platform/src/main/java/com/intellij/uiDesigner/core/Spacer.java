// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
