// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.net.ssl;

import javax.net.ssl.SSLContext;
import java.security.NoSuchAlgorithmException;

public class CertificateManager {
  private static final CertificateManager ourInstance = new CertificateManager();

  public static CertificateManager getInstance() { return ourInstance; }

  /**
   * This returns the JVM's default context; the platform's context also trusts certificates the
   * user accepted in the IDE.
   */
  public SSLContext getSslContext() {
    try {
      return SSLContext.getDefault();
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
