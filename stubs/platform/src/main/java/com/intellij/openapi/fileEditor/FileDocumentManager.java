// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FileDocumentManager {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();
  private final Map<Object, Document> myDocuments = new HashMap<>();
  private final Map<Document, VirtualFile> myFiles = new HashMap<>();
  private final Set<Document> myUnsaved = new HashSet<>();

  public static FileDocumentManager getInstance() { return ourInstance; }

  public synchronized Document getDocument(VirtualFile file) {
    ContentRevision revision = file instanceof ContentRevisionVirtualFile ? ((ContentRevisionVirtualFile)file).getContentRevision() : null;
    Object key = file instanceof LightVirtualFile ? file : revision != null ? revision.getRevisionNumber().asString() + ":" + file.getPath() : file.getPath();
    Document document = myDocuments.get(key);
    if (document == null && !file.isDirectory()) {
      try {
        document = file instanceof LightVirtualFile
                   ? new DocumentImpl(((LightVirtualFile)file).getContent(), ((LightVirtualFile)file).isWritable())
                   : revision != null ? new DocumentImpl(String.valueOf(revision.getContent()), false) : new DocumentImpl(read(file), true);
      }
      catch (IOException | VcsException e) {
        return null;
      }
      myDocuments.put(key, document);
      myFiles.put(document, file);
      Document edited = document;
      document.addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent e) { unsaved(edited); }
      });
    }
    return document;
  }

  private static String read(VirtualFile file) throws IOException {
    return new String(Files.readAllBytes(Paths.get(file.getPath())), file.getCharset()).replace("\r\n", "\n");
  }

  public synchronized VirtualFile getFile(Document document) { return myFiles.get(document); }

  private synchronized void unsaved(Document document) { myUnsaved.add(document); }

  /** Writes the documents edited since they were read or saved (others may be older than their file) to their files. */
  public synchronized void saveAllDocuments() {
    myFiles.forEach((document, file) -> {
      if (file instanceof LightVirtualFile || file instanceof ContentRevisionVirtualFile || !myUnsaved.remove(document)) return;
      try {
        Path path = Paths.get(file.getPath());
        if (Files.exists(path) && read(file).equals(document.getText())) return;
        // The text is written as the document holds it, with \n line ends only, so a file read
        // with \r\n is saved with \n; the platform writes the file's own line separator back.
        Files.write(path, document.getText().getBytes(file.getCharset()));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }
}
