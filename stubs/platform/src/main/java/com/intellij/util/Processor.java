// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
