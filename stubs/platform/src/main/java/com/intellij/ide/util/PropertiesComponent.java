// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jdom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@State(name = "PropertiesComponent", storages = @Storage("other.xml"))
public class PropertiesComponent implements PersistentStateComponent<Element> {
  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return ApplicationManager.getApplication().getComponent(PropertiesComponent.class);
  }

  public static PropertiesComponent getInstance(Project project) { return project.getComponent(PropertiesComponent.class); }

  public String getValue(String name) { return myValues.get(name); }

  public void setValue(String name, String value) {
    if (value == null) myValues.remove(name); else myValues.put(name, value);
  }

  public void setValue(String name, boolean value, boolean defaultValue) {
    setValue(name, value == defaultValue ? null : String.valueOf(value));
  }

  public void setValue(String name, int value, int defaultValue) {
    setValue(name, value == defaultValue ? null : String.valueOf(value));
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /**
   * A stored value that is not a number throws NumberFormatException here, whereas the IDE's falls
   * back to the default.
   */
  public int getInt(String name, int defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  @Override
  public Element getState() {
    Element state = new Element("state");
    new java.util.TreeMap<>(myValues).forEach((name, value) -> state.addContent(new Element("property").setAttribute("name", name).setAttribute("value", value)));
    return state;
  }

  @Override
  public void loadState(Element state) {
    for (Element property : state.getChildren()) setValue(property.getAttributeValue("name"), property.getAttributeValue("value"));
  }
}
