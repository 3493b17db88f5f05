/*
 * Groups content types under a named language whose type is prose or unspecified. Every
 * constructor overload funnels into the four-argument one, which turns the extension and file-name
 * sets into maps keyed by extension or file name and then appends the new object to the static ALL
 * list. Two languages are equal when their names match, whatever their content types.
 */
package com.jetbrains.upsource.util.contentTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Language
{

  @NotNull private final String myName;

  @NotNull private final TYPE myType;

  @NotNull private Map<String, ContentType> myExtensions;

  @NotNull private Map<String, ContentType> myFiles;

  /**
   * Every constructed Language is appended here, including ones that share a name, since a list
   * keeps duplicates.
   */
  public static final List<Language> ALL = new ArrayList<>();

  public Language(@NotNull final String name, @NotNull final Set<ContentType> extensions) {
    this(name, TYPE.UNSPECIFIED, extensions, null);
  }

  public Language(@NotNull final String name, @NotNull final TYPE type, @NotNull final Set<ContentType> extensions) {
    this(name, type, extensions, null);
  }

  public Language(@NotNull final String name, @NotNull final Set<ContentType> extensions, @Nullable final Set<ContentType> files) {
    this(name, TYPE.UNSPECIFIED, extensions, files);
  }

  public Language(@NotNull final String name, @NotNull final TYPE type, @NotNull final Set<ContentType> extensions, @Nullable final Set<ContentType> files) {
    myName = name;
    myType = type;
    myExtensions = FileExtensionsInternalUtils.asContentTypesMap(extensions);
    // A null files set becomes an empty map, so getFiles never returns null.
    myFiles = files == null ? Collections.emptyMap() : FileExtensionsInternalUtils.asContentTypesMap(files);
    // Runs last, so a failed map conversion, such as a duplicate key, throws before the object is
    // added to ALL.
    ALL.add(this);
  }

  @NotNull
  public Map<String, ContentType> getExtensions() {
    return myExtensions;
  }

  @NotNull
  public Map<String, ContentType> getFiles() {
    return myFiles;
  }

  @NotNull
  public TYPE getType() {
    return myType;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Language language = (Language)o;
    return Objects.equals(myName, language.myName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName);
  }

  @Override
  public String toString() {
    return "Language{" + "myName='" + myName + '\'' + ", myType=" + myType + ", myExtensions=" + myExtensions + ", myFiles=" +
        myFiles + '}';
  }


  public enum TYPE
  {
    PROSE,
    UNSPECIFIED
  }
}
