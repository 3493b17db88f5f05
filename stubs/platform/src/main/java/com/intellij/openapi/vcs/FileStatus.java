// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

public enum FileStatus { NOT_CHANGED, MODIFIED, ADDED, UNKNOWN }
