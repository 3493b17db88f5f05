// Stand-in for the IDE host's API: the diff window, a frame, a modal dialog or (headless) a bare panel around the current viewer.
package com.intellij.diff.impl;

import com.intellij.diff.DiffContextEx;
import com.intellij.diff.DiffDialogHints;
import com.intellij.diff.DiffExtension;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.tools.simple.SimpleDiffViewer;
import com.intellij.diff.util.DiffUserDataKeys;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** Shows one request at a time, loaded in the background; with several requests, buttons move between them. */
public class DiffWindow implements Disposable {
  private static final ExtensionPointName<DiffExtension> EXTENSIONS = ExtensionPointName.create("com.intellij.diffExtension");
  private final Project myProject;
  private final List<Supplier<Request>> myRequests;
  private final Context myContext = new Context();
  private final JPanel myPanel = new Root();
  private final JPanel myNorth = new JPanel(new BorderLayout());
  private final JProgressBar myProgress = new JProgressBar();
  private final Window myWindow;
  private SimpleDiffViewer myViewer;
  private int myIndex;
  private int myProgressCount;

  public DiffWindow(Project project, DiffDialogHints hints, List<Supplier<Request>> requests, int index) {
    myProject = project;
    myRequests = requests;
    myProgress.setIndeterminate(true);
    myProgress.setVisible(false);
    myPanel.add(myNorth, BorderLayout.NORTH);
    myPanel.add(myProgress, BorderLayout.SOUTH);
    if (GraphicsEnvironment.isHeadless()) myWindow = null;
    else {
      myWindow = hints == DiffDialogHints.MODAL
                 ? new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), Dialog.ModalityType.APPLICATION_MODAL)
                 : new JFrame();
      ((RootPaneContainer)myWindow).setContentPane(myPanel);
      // The window always opens at this fixed size, unlike the platform's diff window, which
      // remembers its size between openings.
      myWindow.setSize(1100, 700);
      myWindow.setLocationRelativeTo(myWindow.getOwner());
      myWindow.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) { Disposer.dispose(DiffWindow.this); }
      });
    }
    if (project != null) Disposer.register(project, this);
    load(index);
    if (myWindow != null) myWindow.setVisible(true);
  }

  private void load(int index) {
    myIndex = index;
    myContext.showProgressBar(true);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Request request = null;
      RuntimeException error = null;
      try {
        request = myRequests.get(index).get();
      }
      catch (RuntimeException e) {
        error = e;
      }
      Request loaded = request;
      String message = error == null ? null : String.valueOf(error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
      SwingUtilities.invokeLater(() -> {
        myContext.showProgressBar(false);
        if (!Disposer.isDisposed(this) && myIndex == index) show(loaded, message);
      });
    });
  }

  private void show(Request request, String error) {
    Component center = ((BorderLayout)myPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    if (center != null) myPanel.remove(center);
    if (myViewer != null) Disposer.dispose(myViewer);
    myViewer = null;
    if (request == null) myPanel.add(new JLabel("Cannot load the contents: " + error, JLabel.CENTER), BorderLayout.CENTER);
    else {
      // Every request is shown in a SimpleDiffViewer, unlike the platform, which picks among its
      // diff tools by request and settings.
      myViewer = new SimpleDiffViewer(myContext, request);
      Disposer.register(this, myViewer);
      myPanel.add(myViewer.getComponent(), BorderLayout.CENTER);
      for (DiffExtension extension : EXTENSIONS.getExtensions()) extension.onViewerCreated(myViewer, myContext, request);
    }
    myNorth.removeAll();
    if (myRequests.size() > 1) {
      JPanel navigation = new JPanel();
      navigation.add(button("<", -1));
      navigation.add(new JLabel((myIndex + 1) + " / " + myRequests.size()));
      navigation.add(button(">", 1));
      myNorth.add(navigation, BorderLayout.WEST);
    }
    List<AnAction> actions = myContext.getUserData(DiffUserDataKeys.CONTEXT_ACTIONS);
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(
      "Diff", new DefaultActionGroup(actions == null ? Collections.emptyList() : actions), true);
    if (myViewer != null) toolbar.setTargetComponent(myViewer.getComponent());
    myNorth.add(toolbar.getComponent(), BorderLayout.CENTER);
    String title = request == null ? "Diff" : request.myTitle;
    if (myWindow instanceof Frame) ((Frame)myWindow).setTitle(title);
    else if (myWindow != null) ((Dialog)myWindow).setTitle(title);
    myPanel.revalidate();
    myPanel.repaint();
  }

  private JButton button(String text, int step) {
    JButton button = new JButton(text);
    button.setEnabled(myIndex + step >= 0 && myIndex + step < myRequests.size());
    button.addActionListener(e -> load(myIndex + step));
    return button;
  }

  @Override
  public void dispose() {
    if (myWindow != null) myWindow.dispose();
  }

  /** A request for two texts, shown read-only. */
  public static Request request(String title, String text1, String text2) { return request(title, text1, new DocumentImpl(text2, false)); }

  /** A request for a text, shown read-only, and a document. */
  public static Request request(String title, String text1, Document document2) {
    return new Request(title, new Content(new DocumentImpl(text1, false)), new Content(document2));
  }

  public static class Request extends UserDataHolderBase implements ContentDiffRequest {
    private final String myTitle;
    private final List<DiffContent> myContents;

    Request(String title, DiffContent... contents) {
      myTitle = title;
      myContents = Arrays.asList(contents);
    }

    @Override
    public List<DiffContent> getContents() { return myContents; }
  }

  private static class Content extends UserDataHolderBase implements DocumentContent {
    private final Document myDocument;

    Content(Document document) { myDocument = document; }

    @Override
    public Document getDocument() { return myDocument; }

    @Override
    public Charset getCharset() { return null; }
  }

  private class Context extends UserDataHolderBase implements DiffContextEx {
    @Override
    public Project getProject() { return myProject; }

    @Override
    public void showProgressBar(boolean enabled) {
      SwingUtilities.invokeLater(() -> myProgress.setVisible((myProgressCount += enabled ? 1 : -1) > 0));
    }
  }

  private class Root extends JPanel implements DataProvider {
    Root() { super(new BorderLayout()); }

    @Override
    public Object getData(String dataId) { return myViewer == null ? null : ((DataProvider)myViewer.getComponent()).getData(dataId); }
  }
}
