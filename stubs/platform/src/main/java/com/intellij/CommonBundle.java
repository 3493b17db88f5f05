// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CommonBundle {
  public static String message(ResourceBundle bundle, String key, Object... params) {
    String value = bundle.getString(key);
    return params.length == 0 ? value : MessageFormat.format(value, params);
  }

  public static String getOkButtonText() { return "OK"; }

  public static String getCancelButtonText() { return "Cancel"; }

  public static String getErrorTitle() { return "Error"; }
}
