package PrireDex.PeakPerformance.Utility.Xml;

import java.io.File;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML file and finds its nodes by XPath.
 */
public class XmlReader {

	private final Document document;

	/**
	 * Throws ParseException when the file can't be read or is not XML.
	 */
	public XmlReader(String p_path) throws ParseException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(p_path));
		} catch (Exception e) {
			ParseException l_exception = new ParseException(p_path, 0);
			l_exception.initCause(e);
			throw l_exception;
		}
	}

	/**
	 * The first node at the path from the document root, or null.
	 */
	public Node getNode(String p_xpath) {
		return getNode(document, p_xpath);
	}

	/**
	 * The first node at the path relative to the node, or null.
	 */
	public Node getNode(Node p_node, String p_path) {
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(p_path, p_node, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(p_path, e);
		}
	}

	/**
	 * The attribute's value, or "" when the node has none.
	 */
	public String getAttribute(Node p_node, String p_name) {
		return ((Element) p_node).getAttribute(p_name);
	}

	/**
	 * The attribute's value, or null when the node has none.
	 */
	public static String selectAttribute(Node p_node, String p_name) {
		Node l_attribute = p_node.getAttributes().getNamedItem(p_name);
		return l_attribute == null ? null : l_attribute.getNodeValue();
	}
}
