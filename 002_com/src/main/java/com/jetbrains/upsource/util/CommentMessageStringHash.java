/*
 * Polynomial hash with multiplier 31 over the normalized text, wrapping on long overflow; e.g. "a"
 * gives 31 times the starting value plus 97.
 */
package com.jetbrains.upsource.util;

import org.jetbrains.annotations.NotNull;

/**
 * 64-bit hash of a commit message, compared with the hash the server computes. Line separators
 * are normalized and surrounding whitespace is ignored, so the same message hashes alike on every
 * platform.
 */
public final class CommentMessageStringHash {
  public static long calc(@NotNull String message) {
    // "\r\n" is replaced before a lone '\r', so one Windows line ending becomes one newline, not
    // two.
    String text = message.replace("\r\n", "\n").replace('\r', '\n').trim();
    long hash = 1125899906842597L;
    for (int i = 0; i < text.length(); i++) {
      hash = 31 * hash + text.charAt(i);
    }
    return hash;
  }
}
