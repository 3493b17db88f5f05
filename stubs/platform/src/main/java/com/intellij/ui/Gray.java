// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Color;

public class Gray {
  public static final Color _110 = new Color(110, 110, 110), _120 = new Color(120, 120, 120), _130 = new Color(130, 130, 130),
    _180 = new Color(180, 180, 180), _204 = new Color(204, 204, 204), _219 = new Color(219, 219, 219);
}
