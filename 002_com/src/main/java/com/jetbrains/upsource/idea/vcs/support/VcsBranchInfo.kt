/*
 * A branch's name and URL; either may be null.
 */
package com.jetbrains.upsource.idea.vcs.support

class VcsBranchInfo(val name: String?, val url: String?)
