/*
 * Keeps date labels refreshed once a minute. init sets a label's text and a full-timestamp
 * tooltip, then registers the label weakly together with its date. A SingleAlarm fires every 60
 * seconds, rewrites the text of every label still alive and requests itself again. getInstance and
 * init both assert they run on the event dispatch thread.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.util.SingleAlarm;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public class DateTextUpdater {

  private static DateTextUpdater ourInstance;

  public static @NotNull DateTextUpdater getInstance() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (ourInstance == null) {
      ourInstance = new DateTextUpdater();
    }
    return ourInstance;
  }

  private List<Pair<WeakReference<JLabel>, Long>> myList = new ArrayList<Pair<WeakReference<JLabel>, Long>>();
  private final SingleAlarm myAlarm = new SingleAlarm(new Runnable() {
    @Override
    public void run() {
      updateText();
      // Requesting again after each run makes the refresh repeat every 60 seconds instead of
      // firing once.
      myAlarm.request();
    }
  }, 60 * 1000);

  private DateTextUpdater() {
    myAlarm.request();
  }

  private void updateText() {
    // Rebuilding the list drops pairs whose label was garbage collected, so they are not visited
    // again.
    final List<Pair<WeakReference<JLabel>, Long>> newList = new ArrayList<Pair<WeakReference<JLabel>, Long>>();

    for(Pair<WeakReference<JLabel>, Long> pair: myList) {
      final JLabel label = pair.getFirst().get();
      final long date = pair.getSecond();
      if (label != null) {
        label.setText(Util.getPresentableDate(date));
        newList.add(pair);
      }
    }
    myList = newList;
  }

  public void init(@NotNull JLabel label, long date) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    label.setText(Util.getPresentableDate(date));
    final Calendar c = Calendar.getInstance();
    c.setTimeInMillis(date);
    final String fullDateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    label.setToolTipText(fullDateAndTime);
    myList.add(Pair.create(new WeakReference<JLabel>(label), Long.valueOf(date)));
  }
}
