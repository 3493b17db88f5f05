/*
 * Supplies quick-navigate hover text for Upsource target elements by mapping the reference's file
 * id back to a path through the project settings.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.lang.documentation.DocumentationProviderEx
import com.intellij.psi.PsiElement
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings

import java.io.File

class UpsourceDocumentationProvider : DocumentationProviderEx() {
    override fun getQuickNavigateInfo(element: PsiElement?, originalElement: PsiElement?): String? {
        if (element !is UpsourcePsiFile.MyTargetElement) return null
        val project = element.project
        val settings = UpsourceProjectSettings.getInstance(project)
        val fileId = element.reference.fileId
        if (settings == null || fileId == null) return null
        val filePath = settings.computePathByFileId(fileId) ?: return null
        // An empty path yields null instead of a label, and otherwise only the last path component
        // is shown, so "a/b/C.kt" gives Navigate to file "C.kt".
        return "Navigate to file \"${File(filePath).name}\"".takeIf { filePath.isNotEmpty() }
    }
}
