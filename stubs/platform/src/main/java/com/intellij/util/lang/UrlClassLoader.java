// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.lang;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/** Loads classes from the builder URLs, parent first; resources are looked up in its own URLs first. */
public class UrlClassLoader extends URLClassLoader {
  public UrlClassLoader(Builder builder, boolean isBootstrap) {
    super(builder.myUrls.toArray(new URL[0]), builder.myParent);
  }

  @Override
  public URL getResource(String name) {
    URL own = findResource(name);
    return own != null ? own : super.getResource(name);
  }

  public static Builder build() { return new Builder(); }

  public static class Builder {
    private final List<URL> myUrls = new ArrayList<>();
    private ClassLoader myParent = UrlClassLoader.class.getClassLoader();

    public Builder parent(ClassLoader parent) {
      myParent = parent;
      return this;
    }

    public Builder urls(List<URL> urls) {
      myUrls.addAll(urls);
      return this;
    }
  }
}
