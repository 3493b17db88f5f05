/*
 * Turns a map of string parameters into a single Command. It first requires project_id, resolves
 * the IDE project, then requires command_id and dispatches to a per-command builder that checks
 * that command's own required parameters. A missing or empty required parameter, or an unknown
 * command id, raises IncorrectParamsException. The resolved project may stay null: the command is
 * still built, and the null check is left to Command.validateExecutionInIde.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.TextRange
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings

class CommandsBuilder(private val preferredProject: Project?, private val params: Map<String, String>) {
  @Throws(IncorrectParamsException::class)
  fun build(): Command {
    val projectId = params[PARAM_PROJECT_ID]
    if (projectId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_PROJECT_ID)
    }

    // The preferred project is used only when its Upsource settings name the same projectId;
    // otherwise it is ignored.
    var project = if (preferredProject != null && projectId == UpsourceProjectSettings.getInstance(preferredProject)?.projectId) {
      preferredProject
    }
    else {
      null
    }
    if (project == null) {
      // Falls back to the first open project whose settings carry this projectId; if none matches,
      // project stays null instead of failing here.
      project = ProjectManager.getInstance().openProjects.firstOrNull { UpsourceProjectSettings.getInstance(it)?.projectId == projectId }
    }

    val commandId = params[PARAM_COMMAND_ID]
    if (commandId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_COMMAND_ID)
    }

    return when (commandId) {
      COMMAND_OPEN_FILE -> {
        buildOpenFileCommand(project, projectId)
      }
      COMMAND_OPEN_REVIEW -> {
        buildOpenReviewCommand(project, projectId)
      }
      COMMAND_OPEN_DIFF_IN_REVIEW -> {
        buildOpenDiffInReviewCommand(project, projectId)
      }
      COMMAND_OPEN_REVISION -> {
        buildOpenRevisionCommand(project, projectId)
      }
      else -> {
        // Any other command id, including one that differs only in case, is rejected.
        throw IncorrectParamsException(IncorrectParamsErrorType.UNKNOWN_COMMAND, "unknown command id $commandId")
      }
    }
  }

  private fun buildOpenFileCommand(project: Project?, projectId: String): OpenFileCommand {
    val fileId = params[PARAM_FILE_ID]
    if (fileId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_FILE_ID)
    }
    // revision_id and discussion_id are optional and passed as null when absent; empty strings are
    // passed through unchanged.
    val revisionId = params[PARAM_REVISION_ID]
    val discussionId = params[PARAM_DISCUSSION_ID]
    return OpenFileCommand(project, projectId, fileId, revisionId, discussionId, getTextRangeFromParams())
  }

  private fun buildOpenReviewCommand(project: Project?, projectId: String): OpenReviewCommand {
    val reviewId = params[PARAM_REVIEW_ID]
    if (reviewId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_REVIEW_ID)
    }
    return OpenReviewCommand(project, projectId, reviewId)
  }

  private fun buildOpenDiffInReviewCommand(project: Project?, projectId: String): OpenDiffInReviewCommand {
    val reviewId = params[PARAM_REVIEW_ID]
    val fileId = params[PARAM_FILE_ID]
    if (reviewId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_REVIEW_ID)
    }
    if (fileId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_FILE_ID)
    }
    // Unlike open_file, a diff requires revision_id, while inline_revision_id stays optional.
    val revisionId = params[PARAM_REVISION_ID]
    if (revisionId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_REVISION_ID)
    }
    val inlineRevisionId = params[PARAM_INLINE_REVISION_ID]
    return OpenDiffInReviewCommand(project, projectId, reviewId, revisionId, inlineRevisionId, fileId, getTextRangeFromParams())
  }

  private fun getTextRangeFromParams(): TextRange? {
    // A missing or non-numeric offset becomes -1, which fails the range check below.
    val startOffset = (params[PARAM_START_OFFSET]?.toIntOrNull() ?: -1)
    val endOffset = (params[PARAM_END_OFFSET]?.toIntOrNull() ?: -1)
    // Returns a range only when 0 <= start <= end. For example, start 5 and end 3 gives null;
    // start 4 and end 4 gives an empty range at 4; only a start gives null because end is -1.
    return if (0 <= startOffset && startOffset <= endOffset) TextRange(startOffset, endOffset) else null
  }

  private fun buildOpenRevisionCommand(project: Project?, projectId: String): OpenRevisionCommand {
    val revisionId = params[PARAM_REVISION_ID]
    if (revisionId.isNullOrEmpty()) {
      throw IncorrectParamsException.createParamNotSpecifiedError(PARAM_REVISION_ID)
    }
    return OpenRevisionCommand(project, projectId, revisionId)
  }

  companion object {
    const val PARAM_PROJECT_ID = "project_id"
    const val PARAM_COMMAND_ID = "command_id"
    const val PARAM_REVIEW_ID = "review_id"
    const val PARAM_FILE_ID = "file_id"
    const val PARAM_REVISION_ID = "revision_id"
    const val PARAM_INLINE_REVISION_ID = "inline_revision_id"
    const val PARAM_START_OFFSET = "start_offset"
    const val PARAM_END_OFFSET = "end_offset"
    const val PARAM_DISCUSSION_ID = "discussion_id"

    const val COMMAND_OPEN_FILE = "open_file"
    const val COMMAND_OPEN_REVIEW = "open_review"
    const val COMMAND_OPEN_REVISION = "open_revision"
    const val COMMAND_OPEN_DIFF_IN_REVIEW = "open_review_diff"
  }
}
