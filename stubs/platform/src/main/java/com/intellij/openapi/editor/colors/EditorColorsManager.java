// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jdom.Element;

import java.awt.Color;

/** An application component: the global scheme, whose attributes set on the color pages are kept in colors.xml. */
@State(name = "EditorColorsManager", storages = @Storage("colors.xml"))
public class EditorColorsManager implements PersistentStateComponent<Element> {
  private static final String[] COLORS = {"foreground", "background", "effectColor"};
  private final EditorColorsScheme myScheme = new EditorColorsScheme();

  public static EditorColorsManager getInstance() { return ApplicationManager.getApplication().getComponent(EditorColorsManager.class); }

  /**
   * There is always one scheme, created with the manager, while the platform's global scheme is
   * whichever scheme the user has chosen.
   */
  public EditorColorsScheme getGlobalScheme() { return myScheme; }

  @Override
  public Element getState() {
    Element state = new Element("state");
    for (String name : myScheme.mySet) {
      TextAttributes attributes = myScheme.myAttributes.get(name);
      Element element = new Element("attributes").setAttribute("name", name).setAttribute("fontType", String.valueOf(attributes.getFontType()));
      Color[] colors = {attributes.getForegroundColor(), attributes.getBackgroundColor(), attributes.getEffectColor()};
      for (int i = 0; i < colors.length; i++) if (colors[i] != null) element.setAttribute(COLORS[i], String.format("%06x", colors[i].getRGB() & 0xFFFFFF));
      if (attributes.getEffectType() != null) element.setAttribute("effectType", attributes.getEffectType().name());
      state.addContent(element);
    }
    return state;
  }

  @Override
  public void loadState(Element state) {
    for (Element element : state.getChildren()) {
      Color[] colors = new Color[COLORS.length];
      for (int i = 0; i < colors.length; i++) {
        String value = element.getAttributeValue(COLORS[i]);
        if (value != null) colors[i] = new Color(Integer.parseInt(value, 16));
      }
      String effectType = element.getAttributeValue("effectType");
      myScheme.setAttributes(TextAttributesKey.createTextAttributesKey(element.getAttributeValue("name")),
                             new TextAttributes(colors[0], colors[1], colors[2], effectType == null ? null : EffectType.valueOf(effectType),
                                                Integer.parseInt(element.getAttributeValue("fontType"))));
    }
  }
}
