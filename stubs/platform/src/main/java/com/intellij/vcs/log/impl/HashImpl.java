// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.impl;

import com.intellij.vcs.log.Hash;

public final class HashImpl implements Hash {
  private final String myHash;

  /**
   * The hash is kept as the given text, so letter case matters for equality; the platform stores
   * the hex digits as bytes.
   */
  private HashImpl(String hash) { myHash = hash; }

  public static Hash build(String hash) { return new HashImpl(hash); }

  @Override
  public String asString() { return myHash; }

  @Override
  public boolean equals(Object o) { return o instanceof HashImpl && myHash.equals(((HashImpl)o).myHash); }

  @Override
  public int hashCode() { return myHash.hashCode(); }

  @Override
  public String toString() { return myHash; }
}
