package com.belrinex.kantech2in1.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Runs a reply through its handler. The parse is namespace-aware: the handlers match on the local
 * names of the server's namespaced elements.
 */
public class ParserHelper {

	public static void parse(InputStream in, XmlHandler handler) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without this, localName can be empty, and then none of the handlers' name matches would
		// fire.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, handler);
	}
}
