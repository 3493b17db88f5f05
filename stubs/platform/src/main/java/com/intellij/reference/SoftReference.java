// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.reference;

import java.lang.ref.Reference;

public class SoftReference<T> extends java.lang.ref.SoftReference<T> {
  public SoftReference(T referent) { super(referent); }

  public static <T> T dereference(Reference<T> ref) { return ref == null ? null : ref.get(); }
}
