// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.textCompletion;

import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.ui.LanguageTextField;

public class TextFieldWithCompletion extends LanguageTextField {
  /**
   * The provider and both popup flags are ignored, so this field offers no completion, unlike the
   * platform's field.
   */
  public TextFieldWithCompletion(Project project, TextCompletionProvider provider, String value, boolean oneLineMode,
                                 boolean autoPopup, boolean forceAutoPopup) {
    super(PlainTextLanguage.INSTANCE, project, value, oneLineMode);
  }
}
