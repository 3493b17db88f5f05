/*
 * Holds one VCS mapping as string values keyed by MappingJSONKey, plus hidden settings keyed by
 * free-form strings. The Builder is an inner class that writes straight into its enclosing object,
 * and build returns that same object, so later builder calls still change it. Hidden settings are
 * left out of equality, hashing and toString.
 */
package com.jetbrains.upsource.vcs;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingJSON
{

  // Maps key to value
  private final Map<MappingJSONKey, String> myValues = new HashMap<>();

  // Maps key to value
  private final Map<String, String> myHiddenValues = new HashMap<>();

  public MappingJSON() {
  }

  @NotNull
  public static Builder builder() {
    return new MappingJSON().new Builder();
  }

  /**
   * Returns null both when the key is absent and when it was set to null.
   */
  public String get(@NotNull final MappingJSONKey key) {
    return myValues.get(key);
  }

  public void set(@NotNull final MappingJSONKey key, @Nullable final String value) {
    myValues.put(key, value);
  }

  public Map<String, String> getHiddenSettings() {
    // Hands back a copy, so edits to the returned map do not reach this object.
    return new HashMap<>(myHiddenValues);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof MappingJSON)) return false;

    final MappingJSON that = (MappingJSON)o;

    return myValues.equals(that.myValues);
  }

  @Override
  public int hashCode() {
    return myValues.hashCode();
  }

  @Override
  public String toString() {
    return "MappingJSON{" + "myValues=" + myValues + '}';
  }

  public class Builder
  {

    private Builder() {
    }

    @NotNull
    public Builder set(@NotNull final MappingJSONKey key, @Nullable final String value) {
      myValues.put(key, value);
      return this;
    }

    public Builder set(@NotNull final String key, @Nullable final String value) {
      myHiddenValues.put(key, value);
      return this;
    }

    @NotNull
    public MappingJSON build() {
      return MappingJSON.this;
    }

  }

}
