// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.text;

import java.text.DateFormat;
import java.util.Date;

public class DateFormatUtil {
  /**
   * This always gives a full date and time; the platform's version shows Today or Yesterday for
   * recent days and leaves out the time.
   */
  public static String formatPrettyDate(long time) {
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
  }
}
