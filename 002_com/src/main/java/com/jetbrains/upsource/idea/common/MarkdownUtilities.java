/*
 * Renders Markdown to HTML by calling a JavaScript markdown-it object inside a javax.script
 * engine, with one engine and one "md" object cached for each color scheme (default or Darcula).
 * On first use for a scheme, the engine evaluates two bundled scripts and then a generated script
 * that rewrites style strings in mdCustomRules for that scheme. render picks the scheme,
 * initialises it lazily, invokes md.render and passes the HTML through regex fixes. If anything
 * fails, render returns the input text unchanged. initializeIfNecessary runs the same setup ahead
 * of the first render.
 */
package com.jetbrains.upsource.idea.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

public class MarkdownUtilities {
  private enum ColorScheme {
    DEFAULT,
    DARCULA
  }

  private static final Logger LOG = Logger.getInstance(MarkdownUtilities.class);

  /**
   * Having a key at all marks a scheme as attempted, even when the Ref holds null because no
   * engine was found, so setup runs at most once per scheme.
   */
  private static final Map<ColorScheme, Ref<ScriptEngine>> ENGINES = new EnumMap<>(ColorScheme.class);
  /**
   * Filled only when every script evaluated and the global "md" exists, so a missing entry here
   * means rendering for that scheme falls back to plain text.
   */
  private static final Map<ColorScheme, Object> OBJECTS = new EnumMap<>(ColorScheme.class);

  @NotNull
  public static String render(@NotNull String text, boolean darcula) {
    final ColorScheme colorScheme = getColorScheme(darcula);
    if (initEngineIfNecessary(colorScheme)) {
      final ScriptEngine engine = Ref.deref(ENGINES.get(colorScheme));
      final Object markdown = OBJECTS.get(colorScheme);
      if (engine != null && markdown != null) {
        try {
          // Calls md.render(text) in the script engine; the result is cast to String and then
          // adjusted by postProcess.
          final String html = (String)((Invocable)engine).invokeMethod(markdown, "render", text);
          return postProcess(html, darcula);
        }
        catch (NoSuchMethodException | ScriptException e) {
          LOG.error(e);
        }
      }
    }
    // Reached when setup failed or the call threw: the raw Markdown source is returned as is.
    return text;
  }

  private static ColorScheme getColorScheme(boolean darcula) {
    return darcula ? ColorScheme.DARCULA : ColorScheme.DEFAULT;
  }

  private static boolean initEngineIfNecessary(@NotNull ColorScheme colorScheme) {
    Ref<ScriptEngine> engineRef = ENGINES.get(colorScheme);
    // The Ref is stored before any check, so a missing engine or a script error is not retried.
    // Later calls return true, and render's null checks catch those failed cases.
    if (engineRef == null) {
      ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
      ENGINES.put(colorScheme, Ref.create(engine));
      if (engine == null) {
        LOG.info("Cannot get JavaScript engine");
        return false;
      }
      try {
        // The scheme script evaluated next calls into mdCustomRules and "md" is read afterwards,
        // so it must run after these two bundled scripts.
        engine.eval(new InputStreamReader(MarkdownUtilities.class.getResourceAsStream("/markdown-it.js"), StandardCharsets.UTF_8));
        engine.eval(new InputStreamReader(MarkdownUtilities.class.getResourceAsStream("/markdown-email.js"), StandardCharsets.UTF_8));

        String script = getCustomScriptForColorScheme(colorScheme);
        if (script != null) {
          engine.eval(script);
        }
      }
      catch (ScriptException e) {
        if (SystemInfo.isMac) {
        }
        LOG.error(e);
        return false;
      }
      // Looked up only after all scripts ran; if the global is absent, nothing is cached and
      // render keeps returning plain text.
      Object markdown = engine.get("md");
      if (markdown == null) return false;
      OBJECTS.put(colorScheme, markdown);
    }
    return true;
  }

  @SuppressWarnings({"StringBufferReplaceableByString", "StringConcatenationInsideStringBufferAppend"})
  private static String getCustomScriptForColorScheme(@NotNull ColorScheme colorScheme) {
    // Stays empty for DEFAULT, so only Darcula gets the extra code-background rule.
    String additionalCodeStyle = "";
    String blockquoteColor;
    switch (colorScheme) {
      case DEFAULT:
        blockquoteColor = "#E5E5E5";
        break;
      case DARCULA:
        blockquoteColor = "#37393B";
        // Swaps the fixed light grey code background for the editor's current default background.
        // Because the engine is cached, the color is captured only when this scheme is first
        // initialised.
        additionalCodeStyle = " replaceRulesCustomStyle(['code_inline', 'code_block', 'fence'], 'background-color: #EAEAED;', 'background-color: " +
                              ColorUtilities.toHex(EditorColorsManager.getInstance().getGlobalScheme().getDefaultBackground()) + ";');";
        break;
      default:
        // A null result is treated by initEngineIfNecessary as "no custom script".
        return null;
    }

    StringBuilder str = new StringBuilder();
    // Defines replaceRuleCustomStyle, which replaces the first occurrence of oldStyle with
    // newStyle in the string mdCustomRules[name], and replaceRulesCustomStyle, which applies it to
    // a list of names.
    str.append("function replaceRulesCustomStyle(rendererRulesNames, oldStyle, newStyle) { rendererRulesNames.forEach(");
    str.append("function (rendererRuleName) { replaceRuleCustomStyle(rendererRuleName, oldStyle, newStyle); }); }");
    str.append(" function replaceRuleCustomStyle(rendererRuleName, oldStyle, newStyle) { mdCustomRules[rendererRuleName] = ");
    str.append("mdCustomRules[rendererRuleName].replace(oldStyle, newStyle); }");

    // Each replacement changes a rule only if its exact old style text is present; otherwise
    // JavaScript's replace leaves the string unchanged.
    str.append(" replaceRuleCustomStyle('blockquote_open', 'padding-left: 16px;', 'padding-left: 6px;');");
    str.append(" replaceRuleCustomStyle('blockquote_open', 'border-left: 4px solid #DDDDE1;', 'border-left: 4px solid " + blockquoteColor + ";');");
    str.append(" replaceRulesCustomStyle(['code_block', 'fence'], 'padding: 2px 4px;', 'padding: 2px 4px 2px 4px;');");
    str.append(" replaceRuleCustomStyle('code_inline', 'padding: 2px 4px;', 'padding: 0px 4px 0px 4px;');");
    str.append(additionalCodeStyle);
    return str.toString();
  }

  @NotNull
  private static String postProcess(@NotNull String html, boolean darcula) {
    // Fills the divs that replace horizontal rules, with a lighter grey for Darcula.
    String hrColor = darcula ? "#777777" : "#999999";

    // First strips color declarations after a quote or semicolon, keeping that character via $1.
    // For example, style="margin:0;color: #123abc;" becomes style="margin:0;". Next, each <hr ...>
    // with a space after hr becomes a 17px colored div. Finally, margin-left:20px is appended to
    // the style of ol and ul tags.
    String result = html.replaceAll("([\";])color:\\s*#\\w+;", "$1")
      .replaceAll("<hr .*?>",
                  "<div style=\"margin-top:8px;margin-bottom:8px;height:17px;font-size:0;background:" + hrColor + ";\"></div>")
      .replaceAll("<ol style=\"(.*?)\">", "<ol style=\"$1" + "margin-left:20px;" + "\">")
      .replaceAll("<ul style=\"(.*?)\">", "<ul style=\"$1" + "margin-left:20px;" + "\">");

    return result;
  }

  /**
   * The boolean returned by initialisation is ignored here; render checks the cached objects
   * itself.
   */
  public static void initializeIfNecessary(boolean darcula) {
    initEngineIfNecessary(getColorScheme(darcula));
  }
}
