// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import com.intellij.openapi.vcs.VcsException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.idea.svn.SvnUtil;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads history by svn log. */
public class HistoryClient {
  /**
   * This stub ignores revisionProperties, unlike the Subversion plug-in, which asks svn for those
   * revision properties.
   */
  public void doLog(Target target, Revision startRevision, Revision endRevision, boolean stopOnCopy, boolean discoverChangedPaths,
                    boolean includeMergedRevisions, long limit, String[] revisionProperties, LogEntryConsumer handler) throws VcsException {
    List<String> command = new ArrayList<>(List.of("log", "--xml", "-r", startRevision + ":" + endRevision, target.toString()));
    if (stopOnCopy) command.add("--stop-on-copy");
    if (discoverChangedPaths) command.add("-v");
    if (includeMergedRevisions) command.add("-g");
    if (limit > 0) command.addAll(List.of("-l", String.valueOf(limit)));
    NodeList entries = SvnUtil.svn(command.toArray(new String[0])).getElementsByTagName("logentry");
    for (int i = 0; i < entries.getLength(); i++) {
      Element entry = (Element)entries.item(i);
      Map<String, Character> paths = new LinkedHashMap<>();
      NodeList pathNodes = entry.getElementsByTagName("path");
      for (int j = 0; j < pathNodes.getLength(); j++) {
        Element path = (Element)pathNodes.item(j);
        // This stub drops directory entries, while the plug-in's log entries keep changed
        // directories too.
        if (!"dir".equals(path.getAttribute("kind"))) paths.put(path.getTextContent(), path.getAttribute("action").charAt(0));
      }
      String date = SvnUtil.text(entry, "date");
      handler.consume(new LogEntry(Long.parseLong(entry.getAttribute("revision")), SvnUtil.text(entry, "author"),
                                   date == null ? null : Date.from(Instant.parse(date)), SvnUtil.text(entry, "msg"), paths));
    }
  }
}
