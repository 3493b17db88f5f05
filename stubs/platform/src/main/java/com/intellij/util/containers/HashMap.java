// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.containers;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
