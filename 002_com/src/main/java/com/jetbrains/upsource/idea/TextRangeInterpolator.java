/*
 * Maps a comment's text range in an old document version onto the new version by walking diff
 * fragments, where offsets 1 are old positions and offsets 2 are new ones. Fragments ending before
 * the comment shift its start by their length change. Fragments inside the comment change its
 * length. Fragments crossing a comment edge clip or collapse it and raise the overlap flag.
 */
package com.jetbrains.upsource.idea;

import com.intellij.diff.fragments.DiffFragment;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TextRangeInterpolator {
    private TextRangeInterpolator() {}

    /**
     * Convenience overload that runs the same mapping and discards the overlap flag.
     */
    @NotNull
    public static TextRange interpolateByDiffFragments(@NotNull TextRange comment, @NotNull Collection<DiffFragment> diffFragments) {
        return interpolateByDiffFragments(comment, diffFragments, Ref.<Boolean>create());
    }

    @NotNull
    public static TextRange interpolateByDiffFragments(
            @NotNull TextRange comment,
            @NotNull Collection<DiffFragment> diffFragments,
            @NotNull Ref<Boolean> overlap) {
        // Reset first so the caller never sees a value left over from an earlier call.
        overlap.set(false);
        if (diffFragments.isEmpty()) return comment;
        int start = comment.getStartOffset();
        int length = comment.getEndOffset() - comment.getStartOffset();
        for (DiffFragment diffFragment : diffFragments) {
            int oldFragmentLength = diffFragment.getEndOffset1() - diffFragment.getStartOffset1();
            int newFragmentLength = diffFragment.getEndOffset2() - diffFragment.getStartOffset2();
            // Example: comment [10,20) and a fragment old [2,5) new [2,9) give start 10 + (7 - 3)
            // = 14 with the length unchanged.
            if (diffFragment.getEndOffset1() <= comment.getStartOffset()) {
                // |     =!      !=   | ===== |
                start += newFragmentLength - oldFragmentLength;
                continue;
            }
            // The fragment straddles the comment start, so the range begins right after the
            // fragment's new end and keeps only the uncovered tail.
            if (diffFragment.getStartOffset1() < comment.getStartOffset() &&
                    diffFragment.getEndOffset1() < comment.getStartOffset() + comment.getLength()) {
                //  | ====| =!    =!  |   !=  |
                length = comment.getEndOffset() - diffFragment.getEndOffset1();
                start = diffFragment.getEndOffset2();
                overlap.set(true);
                continue;
            } else if (comment.getStartOffset() <= diffFragment.getStartOffset1() &&
                    diffFragment.getEndOffset1() <= comment.getStartOffset() + comment.getLength()) {
                //  | ====  =! ==  |  !=  !=   |  | !=   |
                length += newFragmentLength - oldFragmentLength;
                overlap.set(true);
                continue;
            } else if (diffFragment.getStartOffset1() <= comment.getStartOffset() &&
                    comment.getStartOffset() + comment.getLength() <= diffFragment.getEndOffset1()) {
                //  !=  =! ==  !=  | ====| | ======= |
                start = diffFragment.getStartOffset2();
                // The fragment swallows the whole comment, so it collapses to an empty range at
                // the fragment's new start.
                length = 0;
                overlap.set(true);
            } else if (diffFragment.getStartOffset1() < comment.getEndOffset() &&
                    comment.getEndOffset() <= diffFragment.getEndOffset1()) {
                //  !=  =! ==  |   ! =   | ======= |
                length += diffFragment.getStartOffset1() - comment.getEndOffset();
                // Trims the part of the comment that the fragment overlaps at its end.
                overlap.set(true);
            } else if (diffFragment.getStartOffset1() < comment.getEndOffset()) {
                throw new UnsupportedOperationException("Non-covered case!");
            }
            // Reached once a fragment touches or passes the comment end, so later fragments are
            // never examined.
            break;
        }
        // Clamped because TextRange cannot start at a negative offset.
        if (start < 0) {
            start = 0;
        }
        TextRange range = TextRange.from(start, length);
        return range;
    }
}
