/*
 * Describes one file type, matched either by lowercased extension or by lowercased file name,
 * together with its MIME type and editor mode. The static factories feed a private constructor,
 * which lowercases the names and records each specified mode in the shared ALL_MODES set, so that
 * set grows as instances are created. The public no-argument constructor leaves both extension and
 * file name null and skips that registration. Equality and hashing cover all four fields.
 */
package com.jetbrains.upsource.util.contentTypes;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContentType implements Serializable
{
  private static final long serialVersionUID = -4938486264999081723L;
  /**
   * Filled only by the private constructor; a mode equal to UNSPECIFIED_MODE is never added, and
   * repeated modes collapse into one entry because this is a set.
   */
  public static final Set<String> ALL_MODES = new HashSet<>();
  public static final String UNSPECIFIED_MODE = "";

  public static final String UNSPECIFIED_MIME_TYPE = "";

  // Either myExtension or myFileName should be defined
  @Nullable private String myExtension;
  @Nullable private String myFileName;

  // UNSPECIFIED_MIME_TYPE is the fallback value
  @NotNull private String myMimeType = UNSPECIFIED_MIME_TYPE;
  // UNSPECIFIED_MODE means codemirror mode is not known
  @NotNull private String myMode = UNSPECIFIED_MODE;

  public static ContentType fromExtension(@NotNull final String extension, @NotNull final String mimeType, @NotNull final String cmMode) {
    return new ContentType(extension, null, mimeType, cmMode);
  }

  public static ContentType fromFileName(@NotNull final String fileName, @NotNull final String mimeType, @NotNull final String cmMode) {
    return new ContentType(null, fileName, mimeType, cmMode);
  }

  /**
   * Both MIME type and mode stay unspecified, so an instance made here adds nothing to ALL_MODES.
   */
  public static ContentType fromExtension(@NotNull final String extension) {
    return new ContentType(extension, null, UNSPECIFIED_MIME_TYPE, UNSPECIFIED_MODE);
  }

  /**
   * The assert is checked only when assertions are enabled; without them an instance with neither
   * extension nor file name can still be built.
   */
  private ContentType(@Nullable final String extension, @Nullable final String fileName, @NotNull final String mimeType, @NotNull final String mode) {
    assert fileName != null || extension != null;
    myMode = mode;
    myMimeType = mimeType;
    // Names are stored lowercased, e.g. fromFileName("Makefile", ...) keeps "makefile" and
    // fromExtension("JAVA") keeps "java".
    myFileName = fileName != null ? fileName.toLowerCase() : null;
    myExtension = extension != null ? extension.toLowerCase() : null;
    if (!UNSPECIFIED_MODE.equals(myMode))
      ALL_MODES.add(myMode);
  }

  public ContentType() {
    myMode = UNSPECIFIED_MODE;
    myMimeType = UNSPECIFIED_MIME_TYPE;
  }

  @Nullable
  public String getExtension() {
    return myExtension;
  }

  @Nullable
  public String getFileName() {
    return myFileName;
  }

  @NotNull
  public String getMimeType() {
    return myMimeType;
  }

  @NotNull
  public String getMode() {
    return myMode;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final ContentType that = (ContentType)o;
    // Two instances with the same extension but a different MIME type or mode are not equal.
    return Objects.equals(myFileName, that.myFileName) &&
        Objects.equals(myMimeType, that.myMimeType) &&
        Objects.equals(myMode, that.myMode) &&
        Objects.equals(myExtension, that.myExtension);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFileName, myMimeType, myMode, myExtension);
  }

  @Override
  public String toString() {
    return "ContentType{" + "myFileName='" + myFileName + '\'' + ", myExtension='" + myExtension + '\'' + ", myMimeType='" +
        myMimeType + '\'' + ", myMode='" + myMode + '\'' + '}';
  }

}
