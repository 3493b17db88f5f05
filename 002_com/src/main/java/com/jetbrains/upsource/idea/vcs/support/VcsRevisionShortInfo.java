/*
 * Holds a commit's id, author date and optional author name as final fields exposed through
 * getters, and turns them into a VcsRevisionId built from the id and the date's epoch
 * milliseconds.
 */
package com.jetbrains.upsource.idea.vcs.support;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to represent general information about commit
 */
public class VcsRevisionShortInfo {
    @NotNull
    protected final String myCommitId;
    @NotNull
    protected final Date myAuthorDate;
    @Nullable
    protected final String myAuthorName;

    /**
     * Nullness is stated only by the annotations; the constructor checks nothing.
     */
    public VcsRevisionShortInfo(@NotNull String commitId, @NotNull Date authorDate, @Nullable String authorName) {
        myAuthorDate = authorDate;
        myCommitId = commitId;
        myAuthorName = authorName;
    }

    @NotNull
    public String getCommitId() {
        return myCommitId;
    }

    @NotNull
    public Date getAuthorDate() {
        return myAuthorDate;
    }

    @Nullable
    public String getAuthorName() {
        return myAuthorName;
    }

    public VcsRevisionId getVcsRevisionId() {
        // Each call creates a new id from the commit id and getTime, the date's milliseconds since
        // the epoch.
        return VcsRevisionId.Companion.create(myCommitId, myAuthorDate.getTime());
    }
}
