// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.data;

import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.TimedVcsCommit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class VcsLogSorter {
  /** Newest first, every commit before its parents. */
  public static <C extends TimedVcsCommit> List<C> sortByDateTopoOrder(Collection<C> commits) {
    Map<Hash, C> byId = new HashMap<>();
    Map<Hash, Integer> children = new HashMap<>();
    for (C commit : commits) {
      byId.put(commit.getId(), commit);
      for (Hash parent : commit.getParents()) children.merge(parent, 1, Integer::sum);
    }
    PriorityQueue<C> ready = new PriorityQueue<>((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
    for (C commit : commits) if (!children.containsKey(commit.getId())) ready.add(commit);
    List<C> result = new ArrayList<>();
    while (!ready.isEmpty()) {
      C commit = ready.poll();
      result.add(commit);
      for (Hash parent : commit.getParents()) {
        if (children.merge(parent, -1, Integer::sum) == 0 && byId.containsKey(parent)) ready.add(byId.get(parent));
      }
    }
    return result;
  }
}
