/*
 * Parses XML configuration documents and keeps each in a static registry keyed by the name
 * attribute of the first CONFIG element. Each element child of CONFIG that carries a name
 * attribute is a group. The group's own child elements, each with name and value attributes,
 * become entries of an OurProperties view. That view writes puts and removes back into the shared
 * DOM, so print and save serialize the edits. Its getProperty expands ${var} from the same group,
 * or else from the group named GLOBALS.
 */
package com.evvitro.advertising.configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.evvitro.advertising.util.Util;

public class Configuration {
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY = "PROPERTY";
	private static final String PROPERTY_VALUE = "value";
	public static final String GLOBALS = "GLOBALS";
	public static final String GLOBALS_HOME_DIRECTORY = "home";
	private String pathToFile;

	public String getPathToFile() {
		return pathToFile;
	}

	/**
	 * A later add with the same CONFIG name replaces the earlier entry.
	 */
	private static HashMap<String, Configuration> configurations = new HashMap<String, Configuration>();

	/**
	 * Returns null when no configuration of that name has been added.
	 */
	public static Configuration getConfiguration(String name) {
		return (Configuration) configurations.get(name);
	}

	/**
	 * Returns null if the configuration is unknown or no group has that name. The group's element
	 * name is ignored, and the first element whose name attribute matches wins.
	 */
	public static Properties getProperties(String configName, String propName) {
		Properties result = null;
		Configuration con = getConfiguration(configName);
		if (con != null) {
			result = con.getProperties(propName);
		}
		return result;
	}

	public static Configuration removeConfiguration(String name) {
		return (Configuration) configurations.remove(name);
	}

	/**
	 * Only this overload records the path, which reload and save depend on. The URL and stream
	 * variants leave it null until setPathToFile is called.
	 */
	public static void addFile(String pathName) throws IOException {
		Configuration res = new Configuration(pathName);
		if (res != null) {
			configurations.remove(res.getName());
			configurations.put(res.getName(), res);
		}
	}
	
	public static void addFile(URL resurl) throws IOException {
		Configuration res = new Configuration(resurl.openStream());
		if (res != null) {
			configurations.remove(res.getName());
			configurations.put(res.getName(), res);
		}
	}

	public static void addConfiguration(InputStream stream) throws IOException {
		Configuration res = new Configuration(stream);
		if (res != null) {
			configurations.remove(res.getName());
			configurations.put(res.getName(), res);
		}
	}

	private String propertiesName;

	public String getName() {
		return this.propertiesName;
	}

	/**
	 * Matches any element under CONFIG whose name attribute is GLOBALS, whatever its element name.
	 */
	public Properties getGlobals() {
		return getProperties(GLOBALS);
	}

	/**
	 * Node type numbers are the DOM constants: 9 document, 8 comment, 3 text, 1 element. All other
	 * types add nothing. Text and attribute values are escaped, so the saved file parses again.
	 */
	private String scanXMLDocumentTree(Node node) {
		if (node == null) {
			return "";
		}
		StringBuffer str = new StringBuffer(1024);

		NodeList list;
		switch (node.getNodeType()) {
		case 9:
			list = node.getChildNodes();
			int len = list.getLength();
			for (int i = 0; i < len; i++) {
				str.append(scanXMLDocumentTree(list.item(i)));
			}

			break;
		case 8:
			str.append("<!--");
			str.append(node.getNodeValue());
			str.append("-->");
			break;
		case 3:
			str.append(Util.encodeXmlTag(node.getNodeValue()));

			break;
		// Attributes are written in NamedNodeMap order, each value escaped and double-quoted.
		case 1:
			String elementName = node.getNodeName();
			str.append("<" + elementName);

			NamedNodeMap nnm = node.getAttributes();
			len = 0;
			if (nnm != null) {
				len = nnm.getLength();
				for (int i = 0; i < len; i++) {
					Node n = nnm.item(i);
					str.append(" " + n.getNodeName());
					str.append("=\"" + Util.encodeXmlTag(n.getNodeValue()) + "\"");
				}
			}

			str.append(">");

			list = node.getChildNodes();
			len = list.getLength();

			for (int i = 0; i < len; i++) {
				str.append(scanXMLDocumentTree(list.item(i)));
			}

			str.append("</" + elementName + ">");
			System.out.println(node.getTextContent());
		// The element case falls through into these empty cases, which simply end the switch.
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		}

		return str.toString();
	}

	private Document doc;

	/**
	 * Replaces the current document; registry keys and propertiesName are not touched.
	 */
	public void load(InputStream stream) throws IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// external entities and DTDs are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			this.doc = builder.parse(stream);
		} catch (Exception e) {
			// Any parser setup or parse failure becomes an IOException carrying only the message
			// text.
			throw new IOException(e.getMessage());
		}

	}
	
	/**
	 * Reparses the file but keeps the old propertiesName, so the registry key stays as it was.
	 */
	public void reload() throws IOException{
		load(new FileInputStream(pathToFile));
	}

	/**
	 * The declaration always names UTF-8, matching the bytes written, and takes its version from
	 * the parsed document. The stream is not closed here.
	 */
	public void print(OutputStream stream) throws IOException {
		StringBuffer str = new StringBuffer();
		str.append("<?xml");
		str.append(" version=\"" + this.doc.getXmlVersion() + "\"");
		str.append(" encoding=\"UTF-8\"");
		str.append(" ?>\n");
		str.append(scanXMLDocumentTree(this.doc));
		stream.write(str.toString().getBytes("UTF-8"));
	}

	/**
	 * Deletes and recreates the file at pathToFile before writing it, so pathToFile must be set.
	 */
	public void save() throws IOException {
		File file = new File(this.pathToFile);
		file.delete();
		file.createNewFile();
		print(new FileOutputStream(this.pathToFile));
	}

	/**
	 * Requires at least one CONFIG element carrying a name attribute; otherwise item(0) or
	 * getNamedItem yields null and construction fails with a NullPointerException.
	 */
	private Configuration(InputStream stream) throws IOException {
		load(stream);

		NodeList list = this.doc.getElementsByTagName("CONFIG");
		NamedNodeMap nnm = list.item(0).getAttributes();
		Node node = nnm.getNamedItem(PROPERTY_NAME);
		this.propertiesName = node.getNodeValue();
	}

	private Configuration(String pathToFile) throws IOException {
		this(new FileInputStream(pathToFile));
		this.pathToFile = pathToFile;
	}

	/**
	 * Collects distinct element names of CONFIG's children in sorted order. For example, two
	 * SERVER groups and one GLOBALS group give [GLOBALS, SERVER].
	 */
	public String[] getGroupsNames() {
		NodeList list = this.doc.getElementsByTagName("CONFIG");
		list = list.item(0).getChildNodes();
		Set<String> strings = new TreeSet<String>();

		int len = list.getLength();
		for (int i = 0; i < len; i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				strings.add(n.getNodeName());
			}
		}
		Object[] o = strings.toArray();

		String[] res = new String[o.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = o[i].toString();
		}
		return res;
	}

	/**
	 * Returns the name attributes in document order, duplicates kept. Groups of that element name
	 * without a name attribute are skipped.
	 */
	public String[] getPropertiesNames(String groupName) {
		NodeList list = this.doc.getElementsByTagName("CONFIG");
		list = list.item(0).getChildNodes();
		ArrayList<String> result = new ArrayList<String>();

		int len = list.getLength();
		for (int i = 0; i < len; i++) {
			Node n = list.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals(groupName))) {
				NamedNodeMap nnm = n.getAttributes();
				Node node = nnm.getNamedItem(PROPERTY_NAME);
				if (node != null) {
					String key = node.getNodeValue();

					result.add(key);
				}
			}
		}
		String[] res = new String[result.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = result.get(i);
		}
		return res;
	}

	/**
	 * Walks a clone of dst because dst changes inside the loop. Only keys already in dst are
	 * updated or removed; keys found only in src are not added. For example, src {a=1, c=3} and
	 * dst {a=0, b=2} leave dst as {a=1}.
	 */
	private void copyProperties(Properties src, Properties dst) {
		Properties clone = (Properties) dst.clone();
		Iterator<Map.Entry<Object, Object>> iter = clone.entrySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next().getKey().toString();
			if (src.containsKey(key)) {
				String value = src.getProperty(key);
				dst.put(key, value);
			} else {
				dst.remove(key);
			}
		}
	}

	/**
	 * Builds a new group element with one PROPERTY child per entry. Newline text nodes go between
	 * entries and after the group, which is appended as the last child of CONFIG.
	 */
	private void addProperies(Properties props, String groupName, String name) {
		Element el = this.doc.createElement(groupName);
		el.setAttribute("name", name);
		Iterator<Map.Entry<Object, Object>> iter = props.entrySet().iterator();
		el.appendChild(this.doc.createTextNode("\n"));
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			Element elChild = this.doc.createElement("PROPERTY");
			elChild.setAttribute(PROPERTY_NAME, key);
			elChild.setAttribute(PROPERTY_VALUE, value);
			el.appendChild(elChild);
			el.appendChild(this.doc.createTextNode("\n"));
		}
		NodeList list = this.doc.getElementsByTagName("CONFIG");
		list.item(0).appendChild(el);

		list.item(0).appendChild(this.doc.createTextNode("\n"));
	}

	/**
	 * An existing group is synced through copyProperties, so new keys are not added; a missing
	 * group is created with all entries of props.
	 */
	public void putProperies(Properties props, String groupName, String name) {
		Properties pr = getPropertiesInGroup(groupName, name);
		if (pr != null)
			copyProperties(props, pr);
		else
			addProperies(props, groupName, name);
	}

	public Properties getProperties(String name) {
		return getPropertiesInGroup(null, name);
	}

	/**
	 * A null groupName matches any element name. Each call builds a fresh OurProperties from the
	 * current DOM, so earlier views do not see later DOM edits.
	 */
	public Properties getPropertiesInGroup(String groupName, String name) {
		Properties result = null;

		NodeList list = this.doc.getElementsByTagName("CONFIG");
		list = list.item(0).getChildNodes();

		int len = list.getLength();
		for (int i = 0; i < len; i++) {
			Node n = list.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && ((n.getNodeName().equals(groupName)) || (groupName == null))) {
				NamedNodeMap nnm = n.getAttributes();
				Node node = nnm.getNamedItem(PROPERTY_NAME);
				if (node != null) {
					String key = node.getNodeValue();

					if (key.equals(name)) {
						result = new OurProperties(n);
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The map holds what was read at construction. The group element node is what put and remove
	 * edit, and what print serializes.
	 */
	private class OurProperties extends Properties {

		private static final long serialVersionUID = 1L;
		private Node node;

		public String getNodeName() {
			return this.node.getNodeName();
		}

		public String getName() {
			NamedNodeMap nnm = node.getAttributes();
			Node n = nnm.getNamedItem(PROPERTY_NAME);
			return n.getNodeValue();
		}

		public void setName(String name) {
			NamedNodeMap nnm = node.getAttributes();
			Node n = nnm.getNamedItem(PROPERTY_NAME);
			n.setNodeValue(name);
		}

		/**
		 * Collects repeated keys into a String[]. For values x, y and z under name a: x is stored
		 * as "x", y makes ["x","y"], and z makes ["x","y","z"]. super.put skips the DOM write-back
		 * of the overridden put.
		 */
		private void addArrayToProperties(String key, String value) {
			Object ob = get(key);
			if (String[].class.isInstance(ob)) {
				String[] str = (String[]) ob;
				String[] res = new String[str.length + 1];
				for (int i = 0; i < str.length; i++) {
					res[i] = str[i];
				}
				res[res.length - 1] = value;
				super.put(key, res);
			} else {
				String[] str = new String[2];
				str[0] = ob.toString();
				str[1] = value;
				super.put(key, str);
			}
		}

		public OurProperties(Node node) {
			this.node = node;
			fillProperies();
		}

		/**
		 * Reads any child element with a name attribute, not only PROPERTY elements. A value
		 * attribute is then required, or getNodeValue fails on null. super.put keeps the loading
		 * step from writing nodes back into the DOM.
		 */
		private void fillProperies() {
			NodeList list = node.getChildNodes();
			int len = list.getLength();
			for (int i = 0; i < len; i++) {
				Node n = list.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap nnm = n.getAttributes();
					Node node = nnm.getNamedItem("name");
					if (node != null) {
						String key = node.getNodeValue();
						node = nnm.getNamedItem("value");
						String value = node.getNodeValue();
						if (!containsKey(key)) {
							super.put(key, value);
						} else {
							addArrayToProperties(key, value);
						}
					}
				}
			}
		}

		private Node findPropertyNode(String key) {
			int in = getNodeIndex(key);
			if (in > -1) {
				return node.getChildNodes().item(in);
			}
			return null;
		}

		/**
		 * Searches again after each removal because child indices shift. Every child element whose
		 * name attribute equals the key is removed, not only the first.
		 */
		@Override
		public synchronized Object remove(Object key) {
			Node n = findPropertyNode(key.toString());
			while (n != null) {
				node.removeChild(n);
				n = findPropertyNode(key.toString());
			}
			return super.remove(key);
		}

		/**
		 * The index counts all child nodes, text nodes included, so it is valid only for
		 * node.getChildNodes().item until the children change.
		 */
		private int getNodeIndex(String key) {
			int result = -1;
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap nnm = n.getAttributes();
					Node node = nnm.getNamedItem(PROPERTY_NAME);
					if (node != null) {
						if (node.getNodeValue().equals(key)) {
							result = i;
							return result;
						}
					}
				}
			}
			return result;
		}

		// Replaces ${name} with the property of this group or, failing that, of GLOBALS
		private String processVariables(String val) {
			// Matches ${ followed by letters, digits, dots or underscores, then }. For example,
			// "${home}/logs" yields the name home.
			String regexp = "\\Q$\\E\\Q{\\E[a-zA-Z0-9._]+\\Q}\\E";
			Pattern pattern = Pattern.compile(regexp);
			Matcher matcher = pattern.matcher(val);
			while (matcher.find()) {
				String name = matcher.group();
				name = name.substring(2, name.length() - 1).trim();
				// This calls the overridden getProperty, so a referenced value is itself expanded
				// before substitution. An unknown name becomes the empty string.
				String forchange = getProperty(name);
				if (forchange == null) {
					Properties globals = getGlobals();
					forchange = globals != null ? globals.getProperty(name) : null;
					if (forchange == null)
						forchange = "";

				}
				// The matcher keeps scanning the original text while replaceFirst edits the copy,
				// so each find pairs with the leftmost placeholder still left. quoteReplacement
				// keeps $ and \ in values literal. For example, "${a}-${b}" with a=1 and b=2
				// becomes "1-2".
				val = val.replaceFirst(regexp, Matcher.quoteReplacement(forchange));
			}
			return val;
		}

		/**
		 * An existing key is removed and rewritten before the node that followed it, so it keeps
		 * its place. A new single value is inserted before the first child. For an array, an index
		 * of -1 makes item return null, and insertBefore with null appends at the end.
		 */
		private void setPropertyToNodeValue(String key, Object value) {
			int index = getNodeIndex(key);
			if (String[].class.isInstance(value)) {
				String[] re = (String[]) value;
				remove(key);
				for (int i = 0; i < re.length; i++) {
					putPropertyToNodeValue(key, re[i], node.getChildNodes()
							.item(index));
				}
			} else if (index != -1) {
				remove(key);
				putPropertyToNodeValue(key, value.toString(), node
						.getChildNodes().item(index));
			} else {
				putPropertyToNodeValue(key, value.toString(), node
						.getChildNodes().item(0));
			}
		}

		private void putPropertyToNodeValue(String key, String value,
				Node before) {
			// doc is the enclosing Configuration's document, which is shared by every view of it.
			Element el = doc.createElement(Configuration.PROPERTY);
			el.setAttribute(Configuration.PROPERTY_NAME, key);
			el.setAttribute(Configuration.PROPERTY_VALUE, value);
			node.insertBefore(el, before);
			// The newline-and-two-tabs text node indents the new element in the saved output.
			node.insertBefore(doc.createTextNode("\n\t\t"), el);
		}

		/**
		 * Values built from repeated keys are String[], for which Properties.getProperty returns
		 * null; use get to read them.
		 */
		@Override
		public String getProperty(String key) {
			String result = super.getProperty(key);
			if (result != null) {
				result = processVariables(result);
			}
			return result;
		}

		@Override
		public synchronized Object get(Object key) {
			return super.get(key);
		}

		/**
		 * Writes the DOM first, then the map, so the map and the saved file stay in step for
		 * values set through put.
		 */
		@Override
		public synchronized Object put(Object key, Object value) {
			String k = key.toString();
			setPropertyToNodeValue(k, value);
			return super.put(key, value);
		}
	}

	/**
	 * Lets a configuration loaded from a stream or URL be saved or reloaded.
	 */
	public void setPathToFile(String pathToFile) {
		this.pathToFile = pathToFile;		
	}
}
