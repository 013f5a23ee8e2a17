package cn.selrilor.applib.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps one parsed document in static fields, so every init replaces it for all callers.
 */
public class XMLHelper {
	static InputStream bdInputStream = null;
	static Document document = null;

	/**
	 * 初始化
	 * 
	 * @param fileName
	 *            例如：hucnsetting
	 * @param type
	 *            例如：raw
	 * @throws ParserConfigurationException
	 * @throws FactoryConfigurationError
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void init(Context context, String fileName, String type) throws ParserConfigurationException, FactoryConfigurationError, SAXException,
			IOException {

		// getIdentifier returns 0 when no resource matches. Then nothing is parsed or thrown, and
		// any earlier document stays in place.
		int bdConfigXml = context.getResources().getIdentifier(fileName, type, context.getPackageName());

		if (bdConfigXml > 0) {
			// The stream stays open in a static field until close() or the next init is called.
			close();
			bdInputStream = context.getResources().openRawResource(bdConfigXml);

			DocumentBuilder bdDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = bdDocBuilder.parse(bdInputStream);
		}
	}

	/**
	 * 得到某个节点的属性
	 * 
	 * @param name
	 *            节点名称
	 * @param attr
	 *            属性名
	 * @return
	 */
	public static String getXmlNodeAttr(String name, String attr) {
		// For a path such as "servers/server", each segment is looked up at any depth under the
		// first element matched by the previous segment. The attribute comes from the first match
		// of the last segment, and getAttribute gives an empty string when the attribute is
		// absent. A segment with no element gives null.
		if (document != null) {
			Element root = document.getDocumentElement();
			String[] strarray = name.split("/");

			for (int i = 0; i < strarray.length && root != null; i++) {
				NodeList nodes = root.getElementsByTagName(strarray[i]);

				if (i == strarray.length - 1) {
					Element node = (Element) nodes.item(0);

					return node == null ? null : node.getAttribute(attr);
				}

				root = (Element) nodes.item(0);
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * 得到某个节点属性列表
	 * 
	 * @param name
	 * @return
	 */
	public static List<Map<String, String>> getList(String name) {
		// Returns one map of attribute name to value per element matched by the last segment. It
		// returns an empty list when no document is loaded or an earlier segment has no element.
		if (document != null) {
			Element root = document.getDocumentElement();
			String[] strarray = name.split("/");

			for (int i = 0; i < strarray.length && root != null; i++) {
				NodeList nodes = root.getElementsByTagName(strarray[i]);

				if (i == strarray.length - 1) {
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();

					for (int j = 0; j < nodes.getLength(); j++) {
						Map<String, String> map = new HashMap<String, String>();

						Element node = (Element) nodes.item(j);

						NamedNodeMap attributes = node.getAttributes();

						for (int k = 0; k < attributes.getLength(); k++) {
							Node item = attributes.item(k);

							map.put(item.getNodeName(), item.getNodeValue());
						}

						list.add(map);
					}

					return list;
				}

				root = (Element) nodes.item(0);
			}
		}

		return new ArrayList<Map<String, String>>();
	}

	/**
	 * 释放流，如果不操作了，务必释放掉
	 */
	public static void close() {
		// Only the stream is closed. The parsed document stays usable by the getters.
		if (bdInputStream != null) {
			try {
				bdInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void test(Context context) {
		try {
			XMLHelper.init(context, "hucnsetting", "raw");
			XMLHelper.getList("servers/server");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			XMLHelper.close();
		}
	}
}
