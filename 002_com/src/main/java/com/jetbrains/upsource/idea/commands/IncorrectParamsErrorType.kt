/*
 * Error categories, each carrying a lowercase id string alongside its enum name.
 */
package com.jetbrains.upsource.idea.commands

enum class IncorrectParamsErrorType constructor(val id: String) {
  PARAM_NOT_SPECIFIED("param_not_specified"),
  UNKNOWN_COMMAND("unknown_command"),
  PROJECT_NOT_FOUND("project_not_found")
}
