// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.content;

import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class ContentManager {
  private final List<Content> myContents = new CopyOnWriteArrayList<>();
  private final List<ContentManagerAdapter> myListeners = new CopyOnWriteArrayList<>();
  private final JTabbedPane myTabs = new JTabbedPane();

  public JComponent getComponent() { return myTabs; }

  public void addContent(Content content) {
    myContents.add(content);
    myTabs.addTab(content.getDisplayName(), content.getComponent());
    for (ContentManagerAdapter l : myListeners) l.contentAdded(new ContentManagerEvent(content));
  }

  public void removeContent(Content content, boolean dispose) {
    if (!myContents.remove(content)) return;
    myTabs.remove(content.getComponent());
    for (ContentManagerAdapter l : myListeners) l.contentRemoved(new ContentManagerEvent(content));
    if (dispose) Disposer.dispose(content);
  }

  public Content[] getContents() { return myContents.toArray(new Content[0]); }

  public int getContentCount() { return myContents.size(); }

  public Content findContent(String displayName) {
    for (Content c : myContents) if (displayName.equals(c.getDisplayName())) return c;
    return null;
  }

  public Content getSelectedContent() {
    int i = myTabs.getSelectedIndex();
    return i < 0 ? null : myContents.get(i);
  }

  public void setSelectedContent(Content content) { setSelectedContent(content, true); }

  /**
   * requestFocus is ignored here, so only the tab changes, while the real manager also moves focus
   * into the content when it is true.
   */
  public void setSelectedContent(Content content, boolean requestFocus) {
    int i = myContents.indexOf(content);
    if (i >= 0) myTabs.setSelectedIndex(i);
  }

  public void addContentManagerListener(ContentManagerAdapter listener) { myListeners.add(listener); }
}
