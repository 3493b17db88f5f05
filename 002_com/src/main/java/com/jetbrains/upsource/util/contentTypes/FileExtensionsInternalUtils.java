/*
 * Turns content types into maps keyed by extension, or by file name when the extension is null,
 * with each content type as its own value.
 */
package com.jetbrains.upsource.util.contentTypes;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Conversion methods.
 */
class FileExtensionsInternalUtils
{
  private FileExtensionsInternalUtils() {}

  // Conversion methods
  static Map<String, ContentType> asContentTypesMap(final Collection<ContentType> fileExtensions) {
    // Collectors.toMap throws IllegalStateException when two entries share a key, e.g. two types
    // that both have extension "txt".
    return fileExtensions.stream().collect(Collectors.toMap(
            // key
            contentType -> contentType.getExtension() != null ? contentType.getExtension() : contentType.getFileName(),
            // value
            fileExtension -> fileExtension
    ));
  }

  static Map<String, ContentType> asContentTypesMap(final ContentType... fileExtensions) {
    return asContentTypesMap(Arrays.asList(fileExtensions));
  }

}
