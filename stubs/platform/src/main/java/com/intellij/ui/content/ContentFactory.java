// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
  public static final ContentFactory SERVICE = new ContentFactory();

  public ContentFactory getInstance() { return this; }

  /**
   * isLockable is ignored here, unlike the real factory.
   */
  public Content createContent(JComponent component, String displayName, boolean isLockable) { return new Content(component, displayName); }
}
