/*
 * Reads beans.xml into registries, then builds every bean. parseXml stores top-level property
 * values, bean definitions by id in document order, and url entries. Only after that does it call
 * getBean for each id, so a ref may point to a bean defined later. getBean creates, wires and
 * caches one bean, recursing through refs while the creating list guards against cycles; inject
 * and convert map each property onto a setter or a public field.
 */
package belnorix.container;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import belnorix.exception.ContainerException;
import belnorix.util.NumberUtil;

/**
 * Bean container configured by an XML file:
 *
 * <pre>
 * &lt;beans&gt;
 *   &lt;property name="publicAppName" value="..."/&gt;
 *   &lt;bean id="..." class="..." [factory="true"]&gt;
 *     &lt;property name="x" ref="otherBean"/&gt; | &lt;property name="y" value="..."/&gt;
 *     &lt;property name="z"&gt;&lt;list&gt;&lt;value&gt;...&lt;/value&gt;&lt;/list&gt;&lt;/property&gt;
 *   &lt;/bean&gt;
 *   &lt;url path="/service/x" ref="xController" auth="true"/&gt;
 * &lt;/beans&gt;
 * </pre>
 *
 * Beans are created in document order; a ref to a bean not yet made creates it first. Each
 * property is set through its setter, or else a public field of that name. A factory bean's
 * class is a BeanFactory and the bean is what createObject returns. After its properties are
 * set, a BeanEventListener bean gets init(). The id "objectContainer" is the container itself.
 */
public class ObjectContainer {

	public static ObjectContainer instance = null;

	protected Map<String, String> properties = new HashMap<>();
	protected Map<String, Element> beanDefinitions = new LinkedHashMap<>();
	protected Map<String, Object> beans = new HashMap<>();
	/**
	 * Ids whose creation is in progress on the current call chain; a ref back to one of them is a
	 * cycle.
	 */
	protected List<String> creating = new ArrayList<>();
	protected Map<String, UrlBean> urls = new LinkedHashMap<>();

	public void parseXml(InputStream is) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) nodes.item(i);
			if (e.getTagName().equals("property")) {
				properties.put(e.getAttribute("name"), e.getAttribute("value"));
			} else if (e.getTagName().equals("bean")) {
				beanDefinitions.put(e.getAttribute("id"), e);
			} else if (e.getTagName().equals("url")) {
				UrlBean ub = new UrlBean(e.getAttribute("path"), e.getAttribute("ref"));
				// Every attribute is copied, path and ref included, so UrlBean.getPropertyBool can
				// read flags such as auth.
				for (int a = 0; a < e.getAttributes().getLength(); a++) {
					Node attr = e.getAttributes().item(a);
					ub.setProperty(attr.getNodeName(), attr.getNodeValue());
				}
				urls.put(ub.getPath(), ub);
			}
		}
		// Beans already built as refs of earlier beans come back from the cache here, so each is
		// created once.
		for (String id : beanDefinitions.keySet()) {
			getBean(id);
		}
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Integer getPropertyInt(String name) {
		return NumberUtil.tryParseInt(properties.get(name));
	}

	/**
	 * synchronized is reentrant, so the recursive calls made for refs on the same thread do not
	 * block.
	 */
	public synchronized Object getBean(String id) throws ContainerException {
		if ("objectContainer".equals(id)) {
			return this;
		}
		if (beans.containsKey(id)) {
			return beans.get(id);
		}
		Element def = beanDefinitions.get(id);
		if (def == null) {
			throw new ContainerException("Bean not found: " + id);
		}
		// Example: A refs B and B refs A. Building A lists A, building B then asks for A, finds it
		// listed and throws.
		if (creating.contains(id)) {
			throw new ContainerException("Circular bean reference: " + id);
		}
		creating.add(id);
		try {
			Object o = Class.forName(def.getAttribute("class")).getConstructor().newInstance();
			if ("true".equals(def.getAttribute("factory"))) {
				o = ((BeanFactory) o).createObject();
			}
			NodeList props = def.getElementsByTagName("property");
			for (int i = 0; i < props.getLength(); i++) {
				Element p = (Element) props.item(i);
				// A property with a list child ends up with the list of its trimmed value texts,
				// whatever ref or value it also has.
				Object value = p.hasAttribute("ref") ? getBean(p.getAttribute("ref")) : p.getAttribute("value");
				if (p.getElementsByTagName("list").getLength() > 0) {
					List<String> list = new ArrayList<>();
					NodeList values = p.getElementsByTagName("value");
					for (int v = 0; v < values.getLength(); v++) {
						list.add(values.item(v).getTextContent().trim());
					}
					value = list;
				}
				inject(o, p.getAttribute("name"), value);
			}
			if (o instanceof BeanEventListener) {
				((BeanEventListener) o).init();
			}
			beans.put(id, o);
			return o;
		} catch (ContainerException e) {
			throw e;
		} catch (Exception e) {
			throw new ContainerException("Unable to create bean " + id + ": " + e, e);
		} finally {
			creating.remove(id);
		}
	}

	protected void inject(Object o, String name, Object value) throws Exception {
		// Example: name "maxRows" gives setMaxRows; an empty name fails at charAt.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : o.getClass().getMethods()) {
			// The first one-argument setter whose parameter type convert can fill wins. When none
			// fits, the public field is used, and getField throws when there is none.
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Object v = convert(value, m.getParameterTypes()[0]);
				if (v != null) {
					m.invoke(o, v);
					return;
				}
			}
		}
		Field f = o.getClass().getField(name);
		f.set(o, convert(value, f.getType()));
	}

	protected Object convert(Object value, Class<?> type) {
		// Refs and lists pass through only when they already fit the type; null means no match.
		if (!(value instanceof String)) {
			return type.isInstance(value) ? value : null;
		}
		String s = (String) value;
		if (type == String.class || type == Object.class) {
			return s;
		}
		if (type == Integer.class || type == int.class) {
			// Text such as "abc" makes Integer.valueOf throw, which getBean reports as a
			// ContainerException; Boolean.valueOf gives false for anything but "true" in any case.
			return Integer.valueOf(s);
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(s);
		}
		return null;
	}
}
