// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.api;

public class Revision {
  public static final Revision UNDEFINED = new Revision(-1);
  private final long myNumber;

  private Revision(long number) { myNumber = number; }

  public static Revision of(long number) { return new Revision(number); }

  @Override
  public String toString() { return String.valueOf(myNumber); }
}
