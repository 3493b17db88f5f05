/*
 * One file change within a revision: the old and new file strings and the diff type, each possibly
 * null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class RevisionChangeDescriptor {

    @Nullable
    public abstract String getOldFile();

    @Nullable
    public abstract String getNewFile();

    @Nullable
    public abstract RevisionDiffType getDiffType();
}
