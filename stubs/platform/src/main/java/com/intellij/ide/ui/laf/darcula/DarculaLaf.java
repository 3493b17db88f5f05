// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.ui.laf.darcula;

/**
 * Empty here, while the IDE's is a Swing look and feel.
 */
public class DarculaLaf {
}
