/*
 * Wraps an array of mappings as one settings object and compares element by element through
 * MappingJSON equality, so the mappings' hidden settings do not affect it.
 */
package com.jetbrains.upsource.vcs;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class VcsSettingsJSON
{

  // Array of mapping objects (com.jetbrains.upsource.vcs.MappingJSON)
  private final MappingJSON[] myMappings;

  public VcsSettingsJSON(@NotNull final MappingJSON[] mappings) {
    // The array is kept as passed, not copied, so later changes by the caller show through here.
    myMappings = mappings;
  }

  @NotNull
  public MappingJSON[] getMappings() {
    return myMappings;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof VcsSettingsJSON)) return false;

    final VcsSettingsJSON that = (VcsSettingsJSON)o;

    return Arrays.equals(myMappings, that.myMappings);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myMappings);
  }

}
