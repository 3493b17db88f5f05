// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.filters;

import com.intellij.psi.search.GlobalSearchScope;

public class ExceptionFilter implements Filter {
  public ExceptionFilter(GlobalSearchScope scope) { }

  @Override
  public Result applyFilter(String line, int entireLength) { return null; }
}
