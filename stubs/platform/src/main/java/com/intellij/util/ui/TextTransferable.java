// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class TextTransferable implements Transferable {
  private static final DataFlavor HTML = new DataFlavor("text/html;class=java.lang.String", "HTML");
  private final String myHtml, myText;

  public TextTransferable(String text) { this(null, text); }

  public TextTransferable(String html, String text) {
    myHtml = html;
    myText = text;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return myHtml == null ? new DataFlavor[]{DataFlavor.stringFlavor} : new DataFlavor[]{HTML, DataFlavor.stringFlavor};
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return DataFlavor.stringFlavor.equals(flavor) || myHtml != null && HTML.equals(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
    return HTML.equals(flavor) ? myHtml : myText;
  }
}
