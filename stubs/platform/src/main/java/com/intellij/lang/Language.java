// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.lang;

public class Language {
  /**
   * The id is dropped here, while the IDE's keeps and registers it.
   */
  protected Language(String id) { }
}
