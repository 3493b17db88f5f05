/*
 * An empty type with no state or behavior of its own.
 */
package com.jetbrains.upsource.idea.client;

public class FileHistoryItem {
}
