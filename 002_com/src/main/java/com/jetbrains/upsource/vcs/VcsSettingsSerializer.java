/*
 * Defines the name used as the key for the mappings array.
 */
package com.jetbrains.upsource.vcs;

public interface VcsSettingsSerializer
{

  String MAPPING_ARRAY_KEY = "mappings";

}
