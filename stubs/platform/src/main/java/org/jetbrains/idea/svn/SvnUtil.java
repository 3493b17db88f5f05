// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn;

import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jetbrains.idea.svn.api.Url;
import org.w3c.dom.Element;

public class SvnUtil {
  public static Url getRepositoryRoot(SvnVcs vcs, Url url) {
    try {
      return new Url(text(svn("info", "--xml", url.toString()), "root"));
    }
    catch (VcsException e) {
      return null;
    }
  }

  /**
   * This stub always gives null, unlike the Subversion plug-in, which returns the URL of the
   * branch that holds the given URL.
   */
  public static Url getBranchForUrl(SvnVcs vcs, VirtualFile root, Url url) { return null; }

  /** Runs the svn program with its XML output and returns the document's root element. */
  public static Element svn(String... parameters) throws VcsException {
    String xml = VcsUtil.execute(null, Stream.concat(Stream.of("svn"), Stream.of(parameters)).toArray(String[]::new));
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }
    catch (Exception e) {
      throw new VcsException(e);
    }
  }

  /** The text of the first element of that name, or null. */
  public static String text(Element element, String name) {
    return element.getElementsByTagName(name).getLength() == 0 ? null : element.getElementsByTagName(name).item(0).getTextContent();
  }
}
