// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.lookup;

public abstract class LookupElement {
}
