/*
 * Signals bad external command input; the message joins type name and text, e.g.
 * "PARAM_NOT_SPECIFIED: token is not specified".
 */
package com.jetbrains.upsource.idea.commands

class IncorrectParamsException constructor(
        val type: IncorrectParamsErrorType, val text: String) : Exception(type.toString() + ": " + text) {
  companion object {
    fun createParamNotSpecifiedError(param: String): IncorrectParamsException {
      return IncorrectParamsException(IncorrectParamsErrorType.PARAM_NOT_SPECIFIED, param + " is not specified")
    }
  }
}
