// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import java.io.File;
import org.jetbrains.idea.svn.api.ClientFactory;
import org.jetbrains.idea.svn.info.Info;

/** Subversion; its calls go to the svn program in a later issue. */
public class SvnVcs extends AbstractVcs {
  public SvnVcs(Project project) { super(project, "Subversion"); }

  public Info getInfo(File file) { return null; }

  public ClientFactory getFactory(File file) { return new ClientFactory(); }

  public SvnFileUrlMapping getSvnFileUrlMapping() { return new SvnFileUrlMapping(); }
}
