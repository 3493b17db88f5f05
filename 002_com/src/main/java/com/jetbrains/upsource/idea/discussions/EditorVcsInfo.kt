/*
 * Resolves, for an editor, the file it shows, the configured project root path, the file's path
 * relative to that root and the file's VCS cache. Instances come only from build, which gathers
 * these values in order and gives up with null when something essential is missing.
 * Content-revision files are the one case that still yields an instance without a relative path or
 * cache.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.VcsCache
import com.jetbrains.upsource.idea.vcs.VcsCacheManager

class EditorVcsInfo private constructor(val editor: Editor,
                                        val baseProjectDir: String,
                                        val relativePath: String?,
                                        val file: VirtualFile,
                                        val vcsCache: VcsCache?) {

  companion object {

    /**
     * Returns null when the editor has no virtual file or the project has no configured root. A
     * file under the root with a VCS cache gets full info, a content-revision file lacking either
     * gets info with relativePath and vcsCache null, and any other file gets null.
     */
    fun build(project: Project, editor: Editor): EditorVcsInfo? {
      val file = Util.getVirtualFileFromEditor(project, editor) ?: return null

      val baseProjectDir = UpsourceProjectSettings.getInstance(project)?.projectRoot ?: return null
      // Uses '/' as separator and is null when the file is not under the root.
      val relativePath = VfsUtilCore.getRelativePath(file, baseProjectDir, '/')
      val vcsCache = VcsCacheManager.getForFile(project, file)
      if (relativePath == null || vcsCache == null) {
        // file is outside the project root (e.g. library classes) or has no VCS cache
        return if (file is ContentRevisionVirtualFile)
          EditorVcsInfo(editor, baseProjectDir.path, null, file, null)
        else
          null
      }

      return EditorVcsInfo(editor, baseProjectDir.path, relativePath, file, vcsCache)
    }
  }
}
