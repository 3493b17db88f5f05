// Stand-in for the IDE host's API: the plain text editor, a JTextArea bound to a Document, with gutter and highlighters.
package com.intellij.openapi.editor.impl;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.SoftWrapModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseEventArea;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.event.VisibleAreaEvent;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorImpl extends UserDataHolderBase implements EditorEx {
  private static final ExtensionPointName<Object> TYPED_HANDLERS = ExtensionPointName.create("com.intellij.typedHandlerDelegate");
  private static final int ICON = 16;
  private final Document myDocument;
  private final Project myProject;
  private final MarkupModelImpl myMarkupModel;
  private final MarkupModelImpl myDocumentMarkupModel;
  private final Disposable myDisposable = Disposer.newDisposable();
  private final Runnable myRepaint = this::repaint;
  private final List<EditorMouseMotionListener> myMouseMotionListeners = new CopyOnWriteArrayList<>();
  private final List<VisibleAreaListener> myVisibleAreaListeners = new CopyOnWriteArrayList<>();
  private final Content myText = new Content();
  private final Gutter myGutter = new Gutter();
  private final JScrollPane myScrollPane = new JScrollPane(myText);
  private final JPanel myPanel = new Panel();
  private boolean mySyncing;
  private volatile boolean myDisposed;

  public EditorImpl(Document document, Project project) {
    myDocument = document;
    myProject = project;
    myMarkupModel = new MarkupModelImpl(document);
    myDocumentMarkupModel = (MarkupModelImpl)DocumentMarkupModel.forDocument(document, project, true);
    myMarkupModel.myListeners.add(myRepaint);
    myDocumentMarkupModel.myListeners.add(myRepaint);
    EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    myText.setFont(scheme.getFont(EditorFontType.PLAIN));
    myText.setBackground(scheme.getDefaultBackground());
    myText.setOpaque(false);
    // Tab width is fixed at 4 columns; the platform editor takes it from the code style settings.
    myText.setTabSize(4);
    myText.setText(document.getText());
    myText.setCaretPosition(0);
    myText.setEditable(document.isWritable());
    myText.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override
      public void insertUpdate(javax.swing.event.DocumentEvent e) {
        try {
          toDocument(e.getOffset(), 0, e.getDocument().getText(e.getOffset(), e.getLength()));
        }
        catch (BadLocationException ignored) {
        }
      }

      @Override
      public void removeUpdate(javax.swing.event.DocumentEvent e) { toDocument(e.getOffset(), e.getLength(), ""); }

      @Override
      public void changedUpdate(javax.swing.event.DocumentEvent e) { }
    });
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent e) { fromDocument(e); }
    }, myDisposable);
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        for (EditorMouseMotionListener l : myMouseMotionListeners) l.mouseMoved(new EditorMouseEvent(EditorImpl.this, e, EditorMouseEventArea.EDITING_AREA));
        if (!e.isControlDown()) return;
        String info = GotoDeclarationAction.getQuickNavigateInfo(EditorImpl.this, myText.viewToModel2D(e.getPoint()));
        boolean shown = info != null && info.equals(myText.getToolTipText());
        // Quick-navigate info is shown as a Swing tooltip here, whereas the IDE shows it in a hint
        // popup.
        myText.setToolTipText(info);
        // the tooltip manager learns of a text only when the mouse enters, so it is told the mouse is here
        if (info != null && !shown && myText.isShowing()) ToolTipManager.sharedInstance().mouseEntered(e);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.isControlDown() && SwingUtilities.isLeftMouseButton(e)) GotoDeclarationAction.navigate(EditorImpl.this, myText.viewToModel2D(e.getPoint()));
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        for (EditorMouseMotionListener l : myMouseMotionListeners) l.mouseDragged(new EditorMouseEvent(EditorImpl.this, e, EditorMouseEventArea.EDITING_AREA));
      }

      @Override
      public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) showPopupMenu(e); }

      @Override
      public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) showPopupMenu(e); }
    };
    myText.addMouseListener(mouse);
    myText.addMouseMotionListener(mouse);
    myText.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) { myGutter.revalidate(); }
    });
    myScrollPane.setRowHeaderView(myGutter);
    myScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    myScrollPane.getViewport().setBackground(scheme.getDefaultBackground());
    myScrollPane.getViewport().addChangeListener(e -> {
      for (VisibleAreaListener l : myVisibleAreaListeners) l.visibleAreaChanged(new VisibleAreaEvent(this));
    });
  }

  private void toDocument(int offset, int oldLength, String text) {
    if (mySyncing) return;
    mySyncing = true;
    try {
      ((DocumentImpl)myDocument).replace(offset, offset + oldLength, text);
    }
    finally {
      mySyncing = false;
    }
  }

  private void fromDocument(DocumentEvent e) {
    if (mySyncing) return;
    String text = myDocument.getCharsSequence().subSequence(e.getOffset(), e.getOffset() + e.getNewLength()).toString();
    Runnable apply = () -> {
      mySyncing = true;
      try {
        ((AbstractDocument)myText.getDocument()).replace(e.getOffset(), e.getOldLength(), text, null);
      }
      catch (BadLocationException ex) {
        myText.setText(myDocument.getText());
      }
      finally {
        mySyncing = false;
      }
    };
    if (SwingUtilities.isEventDispatchThread()) apply.run(); else SwingUtilities.invokeLater(apply);
  }

  private void showPopupMenu(MouseEvent e) {
    AnAction group = ActionManager.getInstance().getAction("EditorPopupMenu");
    if (!(group instanceof ActionGroup)) return;
    if (myText.getSelectionStart() == myText.getSelectionEnd()) myText.setCaretPosition(myText.viewToModel2D(e.getPoint()));
    ActionManager.getInstance().createActionPopupMenu("EditorPopup", (ActionGroup)group).getComponent().show(myText, e.getX(), e.getY());
  }

  private void charTyped(char c) {
    PsiFile file = PsiDocumentManager.getInstance(myProject).getPsiFile(myDocument);
    if (file == null) file = PsiManager.getInstance(myProject).findFile(new LightVirtualFile("", null, myDocument.getText()));
    // Only charTyped of each delegate runs, after the text area has already inserted the
    // character; the platform's typing path also calls beforeCharTyped first and lets a delegate
    // stop the insert.
    for (Object handler : TYPED_HANDLERS.getExtensions()) ((TypedHandlerDelegate)handler).charTyped(c, myProject, this, file);
    LookupManager.getInstance(myProject).charTyped(this, file, c);
  }

  private void repaint() {
    myText.repaint();
    myGutter.repaint();
  }

  private Rectangle rect(int offset) {
    try {
      java.awt.geom.Rectangle2D r = myText.modelToView2D(Math.min(offset, myText.getDocument().getLength()));
      return r == null ? new Rectangle() : r.getBounds();
    }
    catch (BadLocationException e) {
      return new Rectangle();
    }
  }

  private int lineEnd(int line) throws BadLocationException {
    return myText.getLineEndOffset(line) - (line < myText.getLineCount() - 1 ? 1 : 0);
  }

  private List<RangeHighlighterImpl> highlighters() {
    List<RangeHighlighterImpl> list = new ArrayList<>(myDocumentMarkupModel.myHighlighters);
    list.addAll(myMarkupModel.myHighlighters);
    list.sort(Comparator.comparingInt(h -> h.layer));
    return list;
  }

  private void paintHighlighter(Graphics g, RangeHighlighterImpl h, boolean effect) {
    TextAttributes attributes = h.attributes;
    Color color = attributes == null ? null : effect ? attributes.getEffectColor() : attributes.getBackgroundColor();
    if (color == null || effect && attributes.getEffectType() == null || !h.isValid()) return;
    boolean lines = h.targetArea == HighlighterTargetArea.LINES_IN_RANGE;
    int length = myText.getDocument().getLength(), start = Math.min(h.getStartOffset(), length), end = Math.min(h.getEndOffset(), length);
    g.setColor(color);
    try {
      for (int line = myText.getLineOfOffset(start), last = myText.getLineOfOffset(end); line <= last; line++) {
        int lineStart = myText.getLineStartOffset(line), lineEnd = lineEnd(line);
        Rectangle r = rect(lines ? lineStart : Math.max(start, lineStart));
        int x0 = lines ? 0 : r.x, x1 = lines || end > lineEnd ? myText.getWidth() : rect(end).x;
        // Every effect type other than LINE_UNDERSCORE, boxes and strikeouts included, is drawn as
        // this wave; the platform draws each type its own way.
        if (!effect) g.fillRect(x0, r.y, x1 - x0, r.height);
        else if (attributes.getEffectType() == EffectType.LINE_UNDERSCORE) g.drawLine(x0, r.y + r.height - 1, x1, r.y + r.height - 1);
        else for (int x = x0, y = r.y + r.height - 2; x < x1; x += 4) {
          g.drawLine(x, y + 1, x + 2, y - 1);
          g.drawLine(x + 2, y - 1, x + 4, y + 1);
        }
      }
    }
    catch (BadLocationException ignored) {
    }
  }

  public void dispose() {
    myDisposed = true;
    Disposer.dispose(myDisposable);
    myDocumentMarkupModel.myListeners.remove(myRepaint);
    for (RangeHighlighterImpl h : myMarkupModel.myHighlighters) h.dispose();
  }

  @Override
  public Document getDocument() { return myDocument; }

  @Override
  public boolean isDisposed() { return myDisposed; }

  @Override
  public Project getProject() { return myProject; }

  @Override
  public JComponent getComponent() { return myPanel; }

  @Override
  public JComponent getContentComponent() { return myText; }

  @Override
  public JScrollPane getScrollPane() { return myScrollPane; }

  @Override
  public EditorGutterComponentEx getGutterComponentEx() { return myGutter; }

  @Override
  public void setBorder(Border border) { myScrollPane.setBorder(border); }

  @Override
  public MarkupModel getMarkupModel() { return myMarkupModel; }

  @Override
  public int getExpectedCaretOffset() { return myText.getCaretPosition(); }

  @Override
  public void addEditorMouseMotionListener(EditorMouseMotionListener listener) { myMouseMotionListeners.add(listener); }

  @Override
  public int logicalPositionToOffset(LogicalPosition pos) {
    if (pos.line >= myDocument.getLineCount()) return myDocument.getTextLength();
    return Math.min(myDocument.getLineStartOffset(pos.line) + pos.column, myDocument.getLineEndOffset(pos.line));
  }

  @Override
  public LogicalPosition offsetToLogicalPosition(int offset) {
    int line = myDocument.getLineNumber(Math.min(offset, myDocument.getTextLength()));
    return new LogicalPosition(line, offset - myDocument.getLineStartOffset(line));
  }

  @Override
  public Point logicalPositionToXY(LogicalPosition pos) { return rect(logicalPositionToOffset(pos)).getLocation(); }

  @Override
  public VisualPosition xyToVisualPosition(Point p) {
    int line = offsetToLogicalPosition(myText.viewToModel2D(p)).line;
    int x = p.x - rect(myDocument.getLineStartOffset(line)).x;
    // The column is the pixel distance from the line start divided by the width of 'm', e.g. 75 px
    // at 8 px per character gives column 9; the platform maps through its real layout, folds and
    // inlays.
    return new VisualPosition(line, Math.max(0, x / myText.getFontMetrics(myText.getFont()).charWidth('m')));
  }

  /**
   * Copies line and column unchanged; the platform converts through folding, soft wraps and tab
   * expansion, so there the two can differ.
   */
  @Override
  public LogicalPosition visualToLogicalPosition(VisualPosition pos) { return new LogicalPosition(pos.line, pos.column); }

  @Override
  public CaretModel getCaretModel() { return myCaretModel; }

  @Override
  public SelectionModel getSelectionModel() { return mySelectionModel; }

  @Override
  public ScrollingModel getScrollingModel() { return myScrollingModel; }

  /**
   * Answers false to every query, as the text area does not wrap lines; the platform model tracks
   * real soft wraps.
   */
  @Override
  public SoftWrapModel getSoftWrapModel() { return pos -> false; }

  private final CaretModel myCaretModel = new CaretModel() {
    @Override
    public int getOffset() { return myText.getCaretPosition(); }

    @Override
    public void moveToOffset(int offset) { myText.setCaretPosition(Math.max(0, Math.min(offset, myText.getDocument().getLength()))); }

    @Override
    public void moveToLogicalPosition(LogicalPosition pos) { moveToOffset(logicalPositionToOffset(pos)); }

    // Does nothing, as this editor only ever has the text area's single caret.
    @Override
    public void removeSecondaryCarets() { }
  };

  private final SelectionModel mySelectionModel = new SelectionModel() {
    @Override
    public int getSelectionStart() { return myText.getSelectionStart(); }

    @Override
    public int getSelectionEnd() { return myText.getSelectionEnd(); }

    @Override
    public void setSelection(int startOffset, int endOffset) { myText.select(startOffset, endOffset); }

    @Override
    public void removeSelection() { myText.setCaretPosition(myText.getCaretPosition()); }
  };

  private final ScrollingModel myScrollingModel = new ScrollingModel() {
    @Override
    public Rectangle getVisibleArea() { return myScrollPane.getViewport().getViewRect(); }

    @Override
    public void scrollToCaret(ScrollType scrollType) {
      // The scroll type is ignored and the caret is always centred: a caret at y 400, 20 high, in
      // a 300-high view asks for a 300-high rectangle from y 260, putting the caret mid-view; the
      // platform honours types such as MAKE_VISIBLE.
      Rectangle caret = rect(myText.getCaretPosition()), view = getVisibleArea();
      myText.scrollRectToVisible(new Rectangle(caret.x, caret.y - (view.height - caret.height) / 2, 1, view.height));
    }

    // Both animation switches do nothing, since scrolling here is never animated.
    @Override
    public void disableAnimation() { }

    @Override
    public void enableAnimation() { }

    @Override
    public void addVisibleAreaListener(VisibleAreaListener listener) { myVisibleAreaListeners.add(listener); }

    @Override
    public void removeVisibleAreaListener(VisibleAreaListener listener) { myVisibleAreaListeners.remove(listener); }
  };

  private class Panel extends JPanel implements DataProvider {
    Panel() {
      super(new BorderLayout());
      add(myScrollPane, BorderLayout.CENTER);
    }

    @Override
    public Object getData(String dataId) {
      if (CommonDataKeys.EDITOR.is(dataId)) return EditorImpl.this;
      if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
      if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) return FileDocumentManager.getInstance().getFile(myDocument);
      return null;
    }
  }

  private class Content extends JTextArea {
    @Override
    public void updateUI() {
      setUI(new BasicTextAreaUI() {
        @Override
        public View create(Element element) { return new StyledView(element); }
      });
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      List<RangeHighlighterImpl> highlighters = highlighters();
      for (RangeHighlighterImpl h : highlighters) paintHighlighter(g, h, false);
      super.paintComponent(g);
      for (RangeHighlighterImpl h : highlighters) paintHighlighter(g, h, true);
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
      if (LookupManager.getInstance(myProject).processKey(EditorImpl.this, e)) return;
      super.processKeyEvent(e);
      char c = e.getKeyChar();
      if (e.getID() == KeyEvent.KEY_TYPED && c >= ' ' && c != KeyEvent.VK_DELETE && isEditable() && myProject != null) charTyped(c);
    }
  }

  /** Draws the text in the colour and font style of the topmost highlighter over it that has one. */
  private class StyledView extends PlainView {
    StyledView(Element element) { super(element); }

    @Override
    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
      List<RangeHighlighterImpl> styled = new ArrayList<>();
      for (RangeHighlighterImpl h : highlighters()) {
        TextAttributes a = h.attributes;
        if (a != null && (a.getForegroundColor() != null || a.getFontType() != Font.PLAIN) && h.isValid() && h.getStartOffset() < p1 && h.getEndOffset() > p0) {
          styled.add(h);
        }
      }
      Segment text = getLineBuffer();
      for (int start = p0, end; start < p1; start = end) {
        TextAttributes style = null;
        end = p1;
        for (RangeHighlighterImpl h : styled) {
          if (h.getStartOffset() > start) end = Math.min(end, h.getStartOffset());
          else if (h.getEndOffset() > start) {
            style = h.attributes;
            end = Math.min(end, h.getEndOffset());
          }
        }
        g.setFont(style == null ? myText.getFont() : myText.getFont().deriveFont(style.getFontType()));
        g.setColor(style == null || style.getForegroundColor() == null ? myText.getForeground() : style.getForegroundColor());
        getDocument().getText(start, end - start, text);
        x = Utilities.drawTabbedText(text, x, y, g, this, start);
      }
      return x;
    }
  }

  private class Gutter extends EditorGutterComponentEx {
    Gutter() {
      ToolTipManager.sharedInstance().registerComponent(this);
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          GutterIconRenderer renderer = SwingUtilities.isLeftMouseButton(e) ? icons().get(lineAt(e.getY())) : null;
          AnAction action = renderer == null ? null : renderer.getClickAction();
          if (action != null) AnAction.perform(action, Gutter.this, ActionPlaces.UNKNOWN, null);
        }
      });
    }

    private Map<Integer, GutterIconRenderer> icons() {
      Map<Integer, GutterIconRenderer> icons = new LinkedHashMap<>();
      int length = myText.getDocument().getLength();
      for (RangeHighlighterImpl h : highlighters()) {
        GutterIconRenderer renderer = h.getGutterIconRenderer();
        if (renderer == null || !h.isValid() || h.getStartOffset() > length) continue;
        // One icon per line: the lowest-layer highlighter wins because the list is sorted by
        // layer, and later ones on that line are dropped, whereas the platform gutter draws them
        // side by side.
        icons.putIfAbsent(myText.getDocument().getDefaultRootElement().getElementIndex(h.getStartOffset()), renderer);
      }
      return icons;
    }

    private int lineAt(int y) {
      int offset = myText.viewToModel2D(new Point(0, y));
      Rectangle r = rect(offset);
      return y >= r.y && y < r.y + r.height ? myText.getDocument().getDefaultRootElement().getElementIndex(offset) : -1;
    }

    private Rectangle iconRect(int line) {
      Rectangle r = rect(myText.getDocument().getDefaultRootElement().getElement(line).getStartOffset());
      return new Rectangle(getWidth() - ICON - 2, r.y + (r.height - ICON) / 2, ICON, ICON);
    }

    @Override
    public Dimension getPreferredSize() {
      FontMetrics fm = getFontMetrics(myText.getFont());
      return new Dimension(fm.stringWidth(String.valueOf(Math.max(99, myText.getLineCount()))) + ICON + 12, myText.getPreferredSize().height);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
      GutterIconRenderer renderer = icons().get(lineAt(e.getY()));
      return renderer == null ? null : renderer.getTooltipText();
    }

    @Override
    public Point getCenterPoint(GutterIconRenderer renderer) {
      for (Map.Entry<Integer, GutterIconRenderer> e : icons().entrySet()) {
        if (e.getValue().equals(renderer)) {
          Rectangle r = iconRect(e.getKey());
          return new Point((int)r.getCenterX(), (int)r.getCenterY());
        }
      }
      return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
      Rectangle clip = g.getClipBounds();
      // Fixed light grey background and grey numbers, where the platform gutter takes these
      // colours from the colour scheme.
      g.setColor(new Color(0xF0F0F0));
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
      g.setFont(myText.getFont());
      g.setColor(Color.GRAY);
      FontMetrics fm = g.getFontMetrics();
      javax.swing.text.Element root = myText.getDocument().getDefaultRootElement();
      int first = root.getElementIndex(myText.viewToModel2D(new Point(0, clip.y)));
      int last = root.getElementIndex(myText.viewToModel2D(new Point(0, clip.y + clip.height)));
      for (int line = first; line <= last; line++) {
        Rectangle r = rect(root.getElement(line).getStartOffset());
        String number = String.valueOf(line + 1);
        g.drawString(number, getWidth() - ICON - 6 - fm.stringWidth(number), r.y + fm.getAscent());
      }
      for (Map.Entry<Integer, GutterIconRenderer> e : icons().entrySet()) {
        Icon icon = e.getValue().getIcon();
        Rectangle r = iconRect(e.getKey());
        if (icon != null) icon.paintIcon(this, g, r.x + (ICON - icon.getIconWidth()) / 2, r.y + (ICON - icon.getIconHeight()) / 2);
      }
    }
  }
}
