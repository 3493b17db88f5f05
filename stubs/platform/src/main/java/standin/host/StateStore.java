// Stand-in for the IDE host's runtime: keeps the state of @State components as XML files in one folder.
package standin.host;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A component's state is written as {@code <component name="...">} in the file its {@code @Storage} names: a bean as
 * {@code option} elements (values that differ from a new bean's only), an {@code org.jdom.Element} as it is. A state
 * with nothing to write removes the component from its file; a file left without components is deleted.
 */
public class StateStore {
  private static final Logger LOG = Logger.getInstance(StateStore.class);
  private final File myDir;
  private final String myRootName;

  public StateStore(File dir, String rootName) {
    myDir = dir;
    myRootName = rootName;
  }

  @SuppressWarnings("unchecked")
  public void load(Object component) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || !(component instanceof PersistentStateComponent)) return;
    try {
      File file = file(state);
      if (!file.isFile()) return;
      Element element = find(parse(file), state.name());
      if (element == null) return;
      Method load = null;
      for (Method m : component.getClass().getMethods()) {
        if (m.getName().equals("loadState") && m.getParameterCount() == 1 && !m.isBridge()) load = m;
      }
      Object value = load.getParameterTypes()[0] == org.jdom.Element.class ? toJdom(element, "state", true)
                                                                            : read(element, load.getGenericParameterTypes()[0]);
      ((PersistentStateComponent<Object>)component).loadState(value);
    }
    catch (Exception e) {
      LOG.error("Cannot read the state of " + state.name(), e);
    }
  }

  public void save(Collection<Object> components) {
    Map<File, List<Object>> byFile = new LinkedHashMap<>();
    for (Object component : components) {
      State state = component.getClass().getAnnotation(State.class);
      if (state != null && component instanceof PersistentStateComponent) byFile.computeIfAbsent(file(state), f -> new ArrayList<>()).add(component);
    }
    byFile.forEach((file, list) -> {
      try {
        Document document = file.isFile() ? parse(file) : DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        if (document.getDocumentElement() == null) document.appendChild(document.createElement(myRootName));
        Element root = document.getDocumentElement();
        for (Object component : list) {
          String name = component.getClass().getAnnotation(State.class).name();
          Element old = find(document, name);
          if (old != null) root.removeChild(old);
          Element element = document.createElement("component");
          Object value = ((PersistentStateComponent<?>)component).getState();
          if (value instanceof org.jdom.Element) fromJdom(document, element, (org.jdom.Element)value);
          else if (value != null) write(document, element, value);
          if (element.hasChildNodes() || element.hasAttributes()) {
            element.setAttribute("name", name);
            root.appendChild(element);
          }
        }
        if (!root.hasChildNodes()) {
          file.delete();
          return;
        }
        file.getParentFile().mkdirs();
        document.setXmlStandalone(true);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(file));
      }
      catch (Exception e) {
        LOG.error("Cannot save " + file, e);
      }
    });
  }

  private File file(State state) {
    Storage storage = state.storages().length == 0 ? null : state.storages()[0];
    String name = storage == null ? "other.xml" : storage.value().isEmpty() ? storage.file() : storage.value();
    return new File(myDir, name.replace("$WORKSPACE_FILE$", "workspace.xml"));
  }

  private static Document parse(File file) throws Exception {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    dropBlanks(document.getDocumentElement());
    return document;
  }

  private static void dropBlanks(Node node) {
    for (Node child = node.getFirstChild(); child != null; ) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) node.removeChild(child);
      else dropBlanks(child);
      child = next;
    }
  }

  private static Element find(Document document, String name) {
    for (Element e : children(document.getDocumentElement())) if (name.equals(e.getAttribute("name"))) return e;
    return null;
  }

  private static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) result.add((Element)n);
    return result;
  }

  private static void fromJdom(Document document, Element target, org.jdom.Element source) {
    source.getAttributeMap().forEach(target::setAttribute);
    if (!source.getText().isBlank()) target.appendChild(document.createTextNode(source.getText()));
    for (org.jdom.Element child : source.getChildren()) {
      Element element = document.createElement(child.getName());
      fromJdom(document, element, child);
      target.appendChild(element);
    }
  }

  private static org.jdom.Element toJdom(Element source, String name, boolean top) {
    org.jdom.Element result = new org.jdom.Element(name);
    for (int i = 0; i < source.getAttributes().getLength(); i++) {
      Node a = source.getAttributes().item(i);
      if (!top || !a.getNodeName().equals("name")) result.setAttribute(a.getNodeName(), a.getNodeValue());
    }
    for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) result.addContent(toJdom((Element)n, n.getNodeName(), false));
      else if (n.getNodeType() == Node.TEXT_NODE) result.addContent(n.getTextContent());
    }
    return result;
  }

  private static boolean isScalar(Class<?> c) {
    return c == String.class || c.isPrimitive() || c.isEnum() || c == Boolean.class || Number.class.isAssignableFrom(c);
  }

  private static void write(Document document, Element target, Object value) throws Exception {
    if (isScalar(value.getClass())) {
      target.setAttribute("value", value instanceof Enum ? ((Enum<?>)value).name() : String.valueOf(value));
    }
    else if (value instanceof Map) {
      // Each map entry is written as an entry element that carries the key and holds its value
      // directly. The IntelliJ Platform's serializer instead wraps the entries in a map element
      // inside the option, so the files written here are laid out differently.
      for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
        Element entry = document.createElement("entry");
        entry.setAttribute("key", String.valueOf(e.getKey()));
        if (e.getValue() != null) write(document, entry, e.getValue());
        target.appendChild(entry);
      }
    }
    else if (value instanceof Collection) {
      // Each element becomes a bare item element. The IntelliJ Platform instead writes a list (or
      // set) element inside the option, with one option element per item, so collections saved
      // here have a different layout.
      for (Object o : (Collection<?>)value) {
        Element item = document.createElement("item");
        if (o != null) write(document, item, o);
        target.appendChild(item);
      }
    }
    else {
      Object defaults = newInstance(value.getClass());
      for (PropertyDescriptor p : properties(value.getClass())) {
        Object v = p.getReadMethod().invoke(value);
        if (v == null || Objects.equals(v, p.getReadMethod().invoke(defaults))) continue;
        Element option = document.createElement("option");
        option.setAttribute("name", p.getName());
        write(document, option, v);
        target.appendChild(option);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object read(Element source, Type type) throws Exception {
    if (type instanceof WildcardType) type = ((WildcardType)type).getUpperBounds()[0];
    Class<?> raw = (Class<?>)(type instanceof ParameterizedType ? ((ParameterizedType)type).getRawType() : type);
    Type[] args = type instanceof ParameterizedType ? ((ParameterizedType)type).getActualTypeArguments() : new Type[]{String.class, String.class};
    if (Map.class.isAssignableFrom(raw)) {
      Map map = new LinkedHashMap<>();
      for (Element e : children(source)) map.put(scalar(e.getAttribute("key"), (Class<?>)args[0]), read(e, args[1]));
      return map;
    }
    if (Collection.class.isAssignableFrom(raw)) {
      Collection collection = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
      for (Element e : children(source)) collection.add(read(e, args[0]));
      return collection;
    }
    if (isScalar(raw)) return source.hasAttribute("value") ? scalar(source.getAttribute("value"), raw) : null;
    Object bean = newInstance(raw);
    for (Element option : children(source)) {
      for (PropertyDescriptor p : properties(raw)) {
        if (p.getName().equals(option.getAttribute("name"))) p.getWriteMethod().invoke(bean, read(option, p.getWriteMethod().getGenericParameterTypes()[0]));
      }
    }
    return bean;
  }

  private static Object scalar(String text, Class<?> type) throws Exception {
    return type == String.class ? text : MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, text);
  }

  private static Object newInstance(Class<?> type) throws Exception {
    Constructor<?> constructor = type.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  private static List<PropertyDescriptor> properties(Class<?> type) throws Exception {
    List<PropertyDescriptor> result = new ArrayList<>();
    // Only properties that have both a getter and a setter are stored. The IntelliJ Platform's
    // serializer also stores public fields and honours annotations such as Transient, Tag and
    // Attribute; this stub ignores them, so a bean may keep different values here than in the
    // platform.
    for (PropertyDescriptor p : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
      if (p.getReadMethod() == null || p.getWriteMethod() == null) continue;
      p.getReadMethod().setAccessible(true);
      p.getWriteMethod().setAccessible(true);
      result.add(p);
    }
    return result;
  }
}
