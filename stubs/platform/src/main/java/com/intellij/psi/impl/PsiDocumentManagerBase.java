// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Keeps the PSI files associated with documents that have no file. */
public class PsiDocumentManagerBase extends PsiDocumentManager {
  private final Map<Document, PsiFile> myCachedFiles = Collections.synchronizedMap(new WeakHashMap<>());

  public PsiDocumentManagerBase(Project project) { super(project); }

  public static PsiDocumentManagerBase getInstance(Project project) { return project.getComponent(PsiDocumentManagerBase.class); }

  @Override
  public PsiFile getCachedPsiFile(Document document) { return myCachedFiles.get(document); }

  public void associatePsi(Document document, PsiFile file) { myCachedFiles.put(document, file); }
}
