/*
 * Immutable value holding a message hash, a time and an author, with equality and hashing over all
 * three fields so that instances can act as map keys or set members.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public class RevisionMetaInfo {

  public final long messageHash;
  public final long time;
  public final String author;

  public RevisionMetaInfo(long messageHash, long time, @NotNull String author) {
    this.messageHash = messageHash;
    this.time = time;
    this.author = author;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // This requires an exact class match, so an instance never equals an instance of a subclass.
    if (o == null || getClass() != o.getClass()) return false;

    RevisionMetaInfo info = (RevisionMetaInfo)o;

    if (messageHash != info.messageHash) return false;
    if (time != info.time) return false;
    return author.equals(info.author);
  }

  @Override
  public int hashCode() {
    // Each long is folded to an int by XOR-ing its high and low halves, then the parts are
    // combined with factor 31; for example, a messageHash of 1L<<32 folds to 1.
    int result = (int)(messageHash ^ (messageHash >>> 32));
    result = 31 * result + (int)(time ^ (time >>> 32));
    result = 31 * result + author.hashCode();
    return result;
  }
}
