// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/** Prints the copied text to stdout and puts the contents on the system clipboard. */
public class CopyPasteManager {
  private static final CopyPasteManager INSTANCE = new CopyPasteManager();

  public static CopyPasteManager getInstance() { return INSTANCE; }

  public void setContents(Transferable content) {
    try {
      System.out.println("Copied to clipboard: " + content.getTransferData(DataFlavor.stringFlavor));
    }
    catch (Exception e) {
      System.out.println("Copied to clipboard: " + content);
    }
    if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
  }
}
