/*
 * Keeps row activation in a bit set indexed by row, apart from the row objects held by the base
 * class, and keeps build statuses in a map keyed by Upsource revision id. Editing column 0 and
 * every bulk activation method change the bits, redraw all rows and then run the registered
 * listeners. setBuilds swaps the map and redraws. Nothing here clears or shifts the bits when the
 * rows themselves change.
 */
package com.jetbrains.upsource.idea.reviews.details;

import com.intellij.util.text.DateFormatUtil;
import com.jetbrains.upsource.idea.client.BuildInfo;
import com.jetbrains.upsource.idea.reviews.BaseColumn;
import com.jetbrains.upsource.idea.reviews.BaseStringColumn;
import com.jetbrains.upsource.idea.reviews.ClassBasedTableModel;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Revisions of a review, one per row. Each row can be active (checked in column 0); the changes
 * shown are those of the active rows. Columns: 0 checkbox, 1 revision, 2 builds (the row's
 * {@code List<BuildInfo>} or null), 3 author, 4 date, 5 message.
 */
public class VcsRevisionsTableModel extends ClassBasedTableModel<VcsRevisionInfo> {

  private static final long serialVersionUID = -2604315264807418339L;

  /**
   * Bit i set means row i is active; rows past the set's length read as inactive.
   */
  private final BitSet myActiveRows = new BitSet();
  private final List<Runnable> myActiveRowsChangedListeners = new ArrayList<>();
  @NotNull private Map<String, List<BuildInfo>> myBuilds = Collections.emptyMap();

  /**
   * Column order matters: isCellEditable and setValueAt treat index 0 as the checkbox column.
   */
  private final List<BaseColumn<VcsRevisionInfo>> myColumns = Arrays.asList(
    new BaseColumn<VcsRevisionInfo>("", 20) {
      @Override
      public Object getValue(VcsRevisionInfo rowValue, int rowIndex) {
        // Read from the bit set, not from the row object, so it follows activation changes.
        return isActiveRow(rowIndex);
      }

      @NotNull
      @Override
      public Class<?> getContentClass() {
        return Boolean.class;
      }
    },
    new BaseStringColumn<VcsRevisionInfo>("Revision", 70) {
      @Override
      protected String getStringValue(VcsRevisionInfo rowValue) {
        return UpsourceRevisionsUtil.INSTANCE.shortenCommitId(rowValue.getCommitId());
      }
    },
    new BaseColumn<VcsRevisionInfo>("", 24) {
      @Nullable
      @Override
      public Object getValue(VcsRevisionInfo rowValue, int rowIndex) {
        String upsourceRevisionId = rowValue.getUpsourceRevisionId();
        // A row without an Upsource id and an id missing from the map both give null.
        return upsourceRevisionId == null ? null : myBuilds.get(upsourceRevisionId);
      }

      @NotNull
      @Override
      public Class<?> getContentClass() {
        return Object.class;
      }
    },
    new BaseStringColumn<VcsRevisionInfo>("Author", 120) {
      @Override
      protected String getStringValue(VcsRevisionInfo rowValue) {
        return rowValue.getAuthorName();
      }
    },
    new BaseStringColumn<VcsRevisionInfo>("Date", 110) {
      @Override
      protected String getStringValue(VcsRevisionInfo rowValue) {
        return DateFormatUtil.formatPrettyDate(rowValue.getAuthorDate().getTime());
      }
    },
    // No preferred width: the message column takes the rest of the table's width.
    new BaseStringColumn<VcsRevisionInfo>("Message", 0) {
      @Override
      protected String getStringValue(VcsRevisionInfo rowValue) {
        return rowValue.getSubject();
      }
    });

  @NotNull
  @Override
  protected List<BaseColumn<VcsRevisionInfo>> getColumns() {
    return myColumns;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex == 0;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      // Boolean.TRUE.equals makes null or a non-Boolean value clear the bit instead of failing;
      // writes to other columns are ignored.
      myActiveRows.set(rowIndex, Boolean.TRUE.equals(value));
      fireActiveRowsChanged();
    }
  }

  public boolean isActiveRow(int row) {
    return myActiveRows.get(row);
  }

  @NotNull
  public int[] getActiveRows() {
    // Ascending indexes of the set bits, e.g. rows 1 and 3 active gives [1, 3].
    return myActiveRows.stream().toArray();
  }

  public void setActiveRows(@NotNull int[] rows) {
    // Cleared first, so rows missing from the array end up inactive. Duplicates are harmless, and
    // a negative row throws IndexOutOfBoundsException.
    myActiveRows.clear();
    for (int row : rows) {
      myActiveRows.set(row);
    }
    fireActiveRowsChanged();
  }

  /**
   * Deactivates the rows when all of them are active, otherwise activates them all.
   */
  public void activateDeactivateRows(@NotNull int[] rows) {
    // E.g. rows [1, 2] with only row 1 active are both activated; with both active, both are
    // deactivated. An empty array changes nothing but still notifies.
    boolean activate = !Arrays.stream(rows).allMatch(myActiveRows::get);
    for (int row : rows) {
      myActiveRows.set(row, activate);
    }
    fireActiveRowsChanged();
  }

  public void activateAllRows() {
    // The end index is exclusive, so this sets rows 0 to count-1; bits beyond the row count stay
    // as they were.
    myActiveRows.set(0, getRowCount());
    fireActiveRowsChanged();
  }

  public void deactivateAllRows() {
    myActiveRows.clear();
    fireActiveRowsChanged();
  }

  public void addActiveRowsChangedListener(@NotNull Runnable listener) {
    // There is no duplicate check, so a listener added twice runs twice.
    myActiveRowsChangedListeners.add(listener);
  }

  /**
   * Build statuses by Upsource revision id.
   */
  public void setBuilds(@NotNull Map<String, List<BuildInfo>> builds) {
    myBuilds = builds;
    fireRowsUpdated();
  }

  private void fireActiveRowsChanged() {
    fireRowsUpdated();
    // Iterates over a copy, so a listener can add listeners without a
    // ConcurrentModificationException.
    for (Runnable listener : new ArrayList<>(myActiveRowsChangedListeners)) {
      listener.run();
    }
  }

  // Unlike fireTableDataChanged, this keeps the table's selection.
  private void fireRowsUpdated() {
    // Skipped for an empty model, where the range would be 0 to -1.
    if (getRowCount() > 0) {
      fireTableRowsUpdated(0, getRowCount() - 1);
    }
  }
}
