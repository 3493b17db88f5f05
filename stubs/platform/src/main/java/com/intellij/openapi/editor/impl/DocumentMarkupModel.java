// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class DocumentMarkupModel {
  private static final Map<Document, MarkupModelImpl> ourModels = new WeakHashMap<>();

  public static synchronized MarkupModel forDocument(Document document, Project project, boolean create) {
    // The project is ignored; the platform keeps a separate model per project.
    return create ? ourModels.computeIfAbsent(document, MarkupModelImpl::new) : ourModels.get(document);
  }
}
