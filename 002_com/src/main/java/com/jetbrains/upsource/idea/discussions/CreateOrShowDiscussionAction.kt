package com.jetbrains.upsource.idea.discussions

import com.intellij.ui.HyperlinkAdapter
import com.jetbrains.upsource.idea.util.HtmlTextPane
import javax.swing.event.HyperlinkEvent

// A clicked link in the warning performs the login and then notifies loginCallback
internal fun createLoginRequiredWarning(
  warningText: String,
  loginCallback: (() -> Unit)?,
  performLogin: Function0<Unit>
): HtmlTextPane {
  // Transparent and read-only so it reads as a message, not an input field.
  var warning = HtmlTextPane(null)
  warning.setOpaque(false)
  warning.setEditable(false)
  // The html wrapper makes the pane render warningText as HTML, so links in the message are
  // clickable.
  warning.setText(
    (("<html>"
      + warningText) + "</html>"
      )
  )
  warning.addHyperlinkListener(object : HyperlinkAdapter() {
    override fun hyperlinkActivated(e: HyperlinkEvent) {
      performLogin.invoke()
      // Runs after performLogin returns, on every link click.
      loginCallback?.invoke()
    }
  })
  return warning
}
