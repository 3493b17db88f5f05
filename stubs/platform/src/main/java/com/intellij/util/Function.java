// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
