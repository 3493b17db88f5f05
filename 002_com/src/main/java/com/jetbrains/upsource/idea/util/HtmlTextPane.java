/*
 * Shows HTML in a text pane whose stylesheet gets custom CSS and font rules. The CSS is chosen by
 * a style id from a static registry and by whether the dark theme is active; the font rules come
 * from the label font and the global editor scheme. The constructor resolves the style data,
 * builds the editor kit and registers the pane so it is told about look-and-feel changes. setText
 * records the last text that was applied, and onLafChanged re-applies it after it rebuilds the
 * kit.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlTextPane extends JTextPane implements LafAwareComponent {

  private static final String LINK_COLOR_HASH = "#0054E5";
  /**
   * JBColor picks the first color under the light theme and the second under the dark theme.
   */
  public static final Color LINK_COLOR = new JBColor(Color.decode(LINK_COLOR_HASH), JBColor.BLUE);

  /**
   * Registry key whose CSS is filled in by the static initializer below; pass it to the
   * constructor to get link styling.
   */
  public static final String CUSTOM_HTML_TEXT_PANE_STYLE = "UPSOURCE_CUSTOM";

  /**
   * Maps a style id to its CSS pair. It is concurrent, so lookups from any thread need no extra
   * locking.
   */
  private static final Map<String, CustomHtmlStyleData> ourCustomStyleId2Data = new ConcurrentHashMap<String, CustomHtmlStyleData>();
  /**
   * Used when no id or an unknown id is given; both CSS strings are null, so only the font rules
   * are added.
   */
  private static final CustomHtmlStyleData ourDefaultStyleData = new CustomHtmlStyleData(null, null);

  private static final Logger LOG = Logger.getInstance(HtmlTextPane.class);

  @NotNull
  private final CustomHtmlStyleData myStyleData;

  @NotNull
  private String myOriginalText = "";

  /**
   * Holds CSS for the default and dark themes; either may be null, meaning no custom rule for that
   * theme.
   */
  public static class CustomHtmlStyleData {
    @Nullable
    private final String myDefaultCss;
    @Nullable
    private final String myDarkCss;

    public CustomHtmlStyleData(@Nullable String defaultCss, @Nullable String darkCss) {
      myDefaultCss = defaultCss;
      myDarkCss = darkCss;
    }

    @Nullable
    public String getDefaultCss() {
      return myDefaultCss;
    }

    @Nullable
    public String getDarkCss() {
      return myDarkCss;
    }
  }

  static {
    final String htmlTextPaneCssDefault = "a { " +
                                          " color: " + LINK_COLOR_HASH + "; " +
                                          " text-decoration: none;" +
                                          "}";
    // The dark variant sets no color, so links keep the kit's dark-theme color and only lose the
    // underline.
    final String htmlTextPaneCssDark = "a {  text-decoration: none;}";
    ourCustomStyleId2Data.put(CUSTOM_HTML_TEXT_PANE_STYLE, new CustomHtmlStyleData(htmlTextPaneCssDefault, htmlTextPaneCssDark));
  }

  private void updateEditorKit() {
    // Called when the look and feel changes; the theme check inside createHtmlEditorKit picks the
    // CSS for the new theme.
    setEditorKit(createHtmlEditorKit(myStyleData.myDefaultCss, myStyleData.myDarkCss));
  }

  @Nullable
  public static CustomHtmlStyleData getCustomStyleData(@NotNull String id) {
    return ourCustomStyleId2Data.get(id);
  }

  public HtmlTextPane(@Nullable String customStyleId) {
    // A null id skips the lookup, because ConcurrentHashMap rejects null keys.
    CustomHtmlStyleData styleData = customStyleId == null ? null : ourCustomStyleId2Data.get(customStyleId);
    myStyleData = styleData == null ? ourDefaultStyleData : styleData;
    setEditorKit(createHtmlEditorKit(myStyleData.myDefaultCss, myStyleData.myDarkCss));
    LafSafeComponentsHelper.getInstance().registerComponent(this);
  }

  @Override
  public void setText(String htmlText) {
    try {
      super.setText(htmlText);
      // Recorded only after super.setText succeeds, so a failed call keeps the previous text for
      // later re-application; null is stored as empty.
      myOriginalText = htmlText == null ? "" : htmlText;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // The exception is logged together with the HTML that triggered it, and is not rethrown.
      LOG.error("", e, htmlText);
    }
  }

  @NotNull
  public String getOriginalText() {
    return myOriginalText;
  }

  @NotNull
  private static HTMLEditorKit createHtmlEditorKit(@Nullable String defaultCss, @Nullable String darkCss) {
    HTMLEditorKit editorKit = UIUtil.getHTMLEditorKit();
    StyleSheet styleSheet = editorKit.getStyleSheet();
    // The theme is sampled once, when the kit is built; later theme changes need a rebuild through
    // onLafChanged.
    String customCss = UIUtil.isUnderDarcula() ? darkCss : defaultCss;
    if (customCss != null) {
      styleSheet.addRule(customCss);
    }

    // Added after the custom CSS, so these font rules come later in the stylesheet.
    styleSheet.addRule(getFontStyleSheetRules());

    return editorKit;
  }

  @NotNull
  public static String getFontStyleSheetRules() {
    // No unit suffix is appended, so font sizes are bare numbers.
    return getFontStyleSheetRules("");
  }

  @NotNull
  public static String getFontStyleSheetRules(@NotNull String fontUnit) {
    Font labelFont = UIUtil.getLabelFont();
    EditorColorsScheme globalScheme = EditorColorsManager.getInstance().getGlobalScheme();
    // Each family becomes a quoted entry followed by ", ". For families A and B this yields "'A',
    // 'B', ", so the code rule reads "font-family: 'A', 'B', monospace".
    String codeFonts = globalScheme.getFontPreferences().getRealFontFamilies().stream().collect(StringBuilder::new, (stringBuilder, fontFamily) -> {
      stringBuilder.append("'").append(fontFamily).append("', ");
    }, StringBuilder::append).toString();
    // With fontUnit "pt" and a label font "X" of size 13, the body rule is "font-family: 'X',
    // sans-serif; font-size: 13pt;". Without a label font, the family list is only sans-serif and
    // the size is 11 scaled by JBUI.
    return "body, div, p { " +
           " font-family: " + (labelFont == null ? "" : "'" + labelFont.getFamily() + "', ") + "sans-serif; " +
           " font-size: " + (labelFont == null ? JBUI.scale(11) : labelFont.getSize()) + fontUnit + ";" +
           "}" +
           "code { " +
           " font-family: " + codeFonts + "monospace; " +
           " font-size: " + globalScheme.getEditorFontSize() + fontUnit + ";" +
           "}";
  }

  @Override
  public void onLafChanged() {
    // The pane is rebuilt only while its kit is an HTMLEditorKit. The text is read before
    // updateEditorKit, because the kit swap clears the document.
    if (getEditorKit() instanceof HTMLEditorKit) {
      String text = getOriginalText();
      updateEditorKit();
      setText(text);
    }
  }
}
