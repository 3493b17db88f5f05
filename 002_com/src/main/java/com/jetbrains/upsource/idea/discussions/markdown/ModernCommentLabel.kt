/*
 * Renders a comment as a styled HTML page inside a Swing panel and leaves the actual rendering
 * engine to subclasses. Setting text keeps the decoded markup in textToMarkdown and shows plain
 * mention text in text. Subclasses run their HTML through processHtml, which colors mentions,
 * points server-relative images at the server, and wraps everything in a full styled page. Resizes
 * are debounced into doSetBounds. Subclasses report measured sizes through updateDocumentSize,
 * which feeds getPreferredSize, and apply background changes through performUpdateBackground.
 */
package com.jetbrains.upsource.idea.discussions.markdown

import com.intellij.ide.ui.laf.darcula.DarculaLaf
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.ButtonlessScrollBarUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.common.ColorUtilities
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.CommentComponent
import com.jetbrains.upsource.idea.discussions.MentionUtils
import com.jetbrains.upsource.idea.util.HtmlTextPane
import com.jetbrains.upsource.idea.util.LafAwareComponent
import com.jetbrains.upsource.idea.util.LafSafeComponentsHelper
import com.jetbrains.upsource.idea.util.Util

import java.awt.Color
import java.awt.Dimension
import java.awt.LayoutManager
import java.net.URLEncoder
import java.util.Base64

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Base class for comment labels that render the comment as HTML.
 *
 * @see CommentLabel
 */
abstract class ModernCommentLabel(
  private val project: Project,
  private val _foreground: Color,
  _text: String,
  layout: LayoutManager
) : JPanel(layout), CommentLabel, LafAwareComponent, BackgroundAware {

  override var text: String = ""
    set(value) {
      // Only the first element of the pair returned by decode is kept.
      val decodedText = MentionUtils.decode(value, true).first
      textToMarkdown = decodedText
      // Each decoded mention is reduced to its first capture group, while textToMarkdown still
      // holds the full mention markup.
      field = MentionUtils.DECODED_MENTION_PATTERN.matcher(textToMarkdown).replaceAll("$1")
    }

  final override var textToMarkdown: String = ""
    private set

  /**
   * Stays at the scrollbar-track default until a hierarchy change finds an opaque ancestor with a
   * different color.
   */
  private var pageBackgroundColor: Color = JBColor { ButtonlessScrollBarUI.getTrackBackgroundDefault() }
  private var processedHtml = ""

  protected var originalHtml = ""
  protected var documentSize: Dimension? = null

  private var setBoundsRequest: Runnable? = null

  init {
    isOpaque = false
    font = UIUtil.getLabelFont()

    // Goes through the setter, so both text and textToMarkdown are filled from the constructor
    // argument.
    text = _text

    LafSafeComponentsHelper.getInstance().registerComponent(this)

    // Any hierarchy change, such as being added to a new parent, re-checks the background.
    addHierarchyListener { updateBackground() }
  }

  override val html: String get() = processedHtml

  override val component: JComponent
    get() = this

  override fun getPreferredSize(): Dimension {
    // A missing measurement or one with a zero dimension falls back to 1x1.
    return documentSize
                   ?.takeIf { it.width > 0 && it.height > 0 }
           ?: Dimension(1, 1)
  }

  override fun setPreferredSize(preferredSize: Dimension?) {
    // The preferred size comes only from the measured document size.
    throw UnsupportedOperationException()
  }

  override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
    super.setBounds(x, y, width, height)
    // During repeated resizes each call cancels the pending request, so doSetBounds runs once, 100
    // ms after the last call.
    setBoundsRequest?.let { Util.cancelInvocation(it) }
    setBoundsRequest = Runnable {
      doSetBounds()
    }
    Util.invokeAfterDelay(setBoundsRequest!!, 100)
  }

  protected abstract fun doSetBounds()

  override fun updateBackground() {
    // The nearest opaque ancestor defines the background the page has to blend into
    val parentComponent = generateSequence(parent) { it.parent }
                            .filter { it.isOpaque }
                            .firstOrNull()
                          ?: return
    val parentBackground = parentComponent.background
    if (parentBackground != pageBackgroundColor) {
      // The color field changes only inside the callback, so the subclass decides when the new
      // color takes effect.
      performUpdateBackground {
        pageBackgroundColor = parentComponent.background
      }
    }
  }

  protected abstract fun performUpdateBackground(whenToBePerformed: () -> Unit)

  private val pageBackgroundHex: String
    get() = ColorUtilities.toHex(pageBackgroundColor)

  protected val documentBackgroundScript: String
    get() = "document.body.style.background = \"$pageBackgroundHex\";"

  protected fun processHtml(original: String): String {
    // Kept so subclasses can reprocess the same source later.
    originalHtml = original
    var html =
      MentionUtils.DECODED_MENTION_PATTERN.matcher(original).replaceAll("<span style=\"color:${ColorUtilities.toHex(CommentComponent.getForeground(true))};\">$1</span>")

    val upsourceUrl = UpsourceProjectSettings.getInstance(project)?.upsourceUrl ?: ""
    if (upsourceUrl.isNotEmpty()) {
      // With no auth manager or no token, this becomes an empty string and image URLs get no
      // authorization parameter.
      val token = AuthManager.getInstance(project)?.compute {
        it?.accessToken?.toString()
      } ?: ""
      // The token bytes are Base64-encoded and then URL-encoded so they fit in a query string.
      val encodedToken = URLEncoder.encode(Base64.getEncoder().encodeToString(token.toByteArray()), "UTF-8")
      // Point server-relative image URLs at the Upsource server and pass the access token along
      html = html.replace("<img (.*?)src=\"/(.*?)\"(.*?)>".toRegex()) {
        val token2 = if (token.isEmpty()) {
            ""
        } else {
          // Group 2 is the path after the leading slash, so src="/a.png" becomes the server URL
          // plus a.png?authorization=…, while src="/a?x=1" gets &authorization=… appended instead.
          if (it.groupValues[2].contains("?")) {
            "&authorization=$encodedToken"
          } else {
            "?authorization=$encodedToken"
          }
        }
        "<img ${it.groupValues[1]}src=\"${upsourceUrl}${it.groupValues[2]}${token2}\"${it.groupValues[3]}>"
      }
    }

    // The html property returns this fragment without page styling, while the return value is the
    // full document.
    processedHtml = "<div style=\"color:${ColorUtilities.toHex(_foreground)}\">$html</div>"

    return applyCommonStyle(processedHtml)
  }

  private fun applyCommonStyle(html: String): String {
    var css = "body {" +
              "  padding: 0;" +
              "  margin: 0;" +
              "  overflow: hidden;" +
              "  overflow-wrap: break-word;" +
              "  background-color: $pageBackgroundHex;" +
              "  user-select: none;" +
              "}" + HtmlTextPane.getFontStyleSheetRules(getFontUnit()) + "p {" +
              "  margin-top: 0;" +
              "}"

    HtmlTextPane.getCustomStyleData("UPSOURCE_CUSTOM")?.let {
      css += if (UIUtil.isUnderDarcula()) it.darkCss else it.defaultCss
    }

    val styleSheet = if (UIUtil.isUnderDarcula()) {
      // On HiDPI screens, the @2x stylesheet variant is requested.
      val darculaCss = "darcula" + (if (JBUIScale.isUsrHiDPI()) "@2x" else "") + ".css"
      val darculaCssResource = (DarculaLaf::class.java.getResource(darculaCss))
      // If the resource is not found, no stylesheet link is added.
      if (darculaCssResource != null) "<link rel=\"stylesheet\" href=\"" + darculaCssResource.toExternalForm() + "\"/>" else ""
    } else ""

    return getDoctype() + "<html><head>" +
           styleSheet +
           "<style>" + css + "</style></head><body><div>" + html + "</div></body></html>"
  }

  /**
   * Subclasses override this to choose the unit passed to the font stylesheet rules.
   */
  protected open fun getFontUnit() = ""

  protected open fun getDoctype() = ""

  protected fun updateDocumentSize(newDocumentSize: Dimension?) {
    documentSize = newDocumentSize

    // revalidate makes the parent layout query getPreferredSize again with the new size.
    revalidate()
    repaint()
  }
}
