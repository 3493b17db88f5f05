// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jdom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XML element: name, attributes, child elements and text. */
public class Element {
  private final String myName;
  private final Map<String, String> myAttributes = new LinkedHashMap<>();
  private final List<Element> myChildren = new ArrayList<>();
  private final StringBuilder myText = new StringBuilder();

  public Element(String name) { myName = name; }

  public String getName() { return myName; }

  public String getText() { return myText.toString(); }

  /** The attributes in their order, for the host's XML store. */
  public Map<String, String> getAttributeMap() { return myAttributes; }

  public Element addContent(Element child) {
    myChildren.add(child);
    return this;
  }

  public Element addContent(String text) {
    myText.append(text);
    return this;
  }

  /**
   * This stub checks no names or values, unlike JDOM, which throws IllegalNameException or
   * IllegalDataException for ones that XML does not allow.
   */
  public Element setAttribute(String name, String value) {
    myAttributes.put(name, value);
    return this;
  }

  public String getAttributeValue(String name) { return myAttributes.get(name); }

  public List<Element> getChildren() { return myChildren; }

  public Element getChild(String name) {
    for (Element child : myChildren) if (child.myName.equals(name)) return child;
    return null;
  }

  public String getChildText(String name) {
    Element child = getChild(name);
    return child == null ? null : child.myText.toString();
  }

  @Override
  public Element clone() {
    Element copy = new Element(myName);
    copy.myAttributes.putAll(myAttributes);
    copy.myText.append(myText);
    for (Element child : myChildren) copy.addContent(child.clone());
    return copy;
  }
}
