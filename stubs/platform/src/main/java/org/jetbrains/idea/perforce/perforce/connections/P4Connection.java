// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.perforce.connections;

public interface P4Connection {
  String getWorkingDir();
}
