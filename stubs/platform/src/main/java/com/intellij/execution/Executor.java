// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution;

public interface Executor {
}
