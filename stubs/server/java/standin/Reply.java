/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One answer of the server (status, content type, body), the SMARTLINK_* codes, the XML pieces
 * the areas build their replies from, and the reading of posted XML. Every reply is XML in the
 * data-contract namespace; a failed request holds an Error element with its code.
 */
public class Reply {

	public static final String NS = "http://schemas.datacontract.org/2004/07/Kantech.SmartLinkSDK";

	public static final String INVALID_SESSION = "SMARTLINK_INVALID_SESSION";
	public static final String SESSION_FULL = "SMARTLINK_SESSION_FULL";
	public static final String INVALID_LOGINNAME = "SMARTLINK_INVALID_LOGINNAME";
	public static final String INVALID_PASSWORD = "SMARTLINK_INVALID_PASSWORD";
	public static final String INVALID_EMAIL = "SMARTLINK_INVALID_EMAIL";
	public static final String SECURITY_RESTRICTED = "SMARTLINK_SECURITYRESTRICTED";
	public static final String CARDNUMBER_UNKNOWN_FORMAT = "SMARTLINK_CARDNUMBER_UNKNOWN_FORMAT";
	public static final String CARD_EXISTS = "SMARTLINK_INVALIDCARDEXIST";
	/** An id that names nothing, or a required id (floor group, report) that is missing. */
	public static final String INVALID_ID = "SMARTLINK_INVALID_ID";
	/** A posted body or a parameter that cannot be read, or a value out of range. */
	public static final String INVALID_DATA = "SMARTLINK_INVALID_DATA";
	/** A date that cannot be read, or an end that is not after its start. */
	public static final String INVALID_DATE = "SMARTLINK_INVALID_DATE";
	/** A command to a component whose controller does not answer (exists is false). */
	public static final String NOT_CONNECTED = "SMARTLINK_COMPONENT_NOT_CONNECTED";
	/** A delete of an access level or schedule that something still uses. */
	public static final String IN_USE = "SMARTLINK_OBJECT_IN_USE";

	/** Thrown by the areas to answer a request with an error code. */
	public static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		public final String code;

		public Fail(String code) {
			super(code);
			this.code = code;
		}
	}

	public final int status;
	public final String contentType;
	public final byte[] body;

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** A document whose root element, in the namespace, holds the given inner XML. */
	public static Reply xml(String root, String inner) {
		String text = "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + " xmlns=\"" + NS + "\">" + inner + "</" + root + ">";
		return new Reply(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply error(String code) {
		return xml("SmartLinkResult", el("Error", code));
	}

	/** The plain success answer of a command, logout, delete or upload. */
	public static Reply ok() {
		return xml("SmartLinkResult", el("Result", "OK"));
	}

	/** The answer to a save: the id of the record created or saved. */
	public static Reply number(String id) {
		return xml("SmartLinkResult", el("Number", id));
	}

	public static Reply notFound() {
		return new Reply(404, "text/plain", new byte[0]);
	}

	public static Reply status(int status) {
		return new Reply(status, "text/plain", new byte[0]);
	}

	// ---- building ----

	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	/** &lt;name&gt;value&lt;/name&gt;, the value escaped. */
	public static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	/**
	 * &lt;name xmlns=""&gt;value&lt;/name&gt;, always with both tags: the app edits these children
	 * of cards, access levels and schedules by searching for that text.
	 */
	public static String field(String name, String value) {
		return "<" + name + " xmlns=\"\">" + esc(value) + "</" + name + ">";
	}

	public static String bool(boolean b) {
		return b ? "True" : "False";
	}

	/** One SmartLinkDataRow of key/Value pairs: key, value, key, value... */
	public static String row(String... keyValues) {
		StringBuilder b = new StringBuilder("<SmartLinkDataRow><Fields>");
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			b.append("<Field>").append(el("key", keyValues[i])).append(el("Value", keyValues[i + 1])).append("</Field>");
		}
		return b.append("</Fields></SmartLinkDataRow>").toString();
	}

	public static Reply rows(List<String> rows) {
		return xml("ArrayOfSmartLinkDataRow", String.join("", rows));
	}

	/**
	 * One LightComponentOf{kind} list item with ID and Description, plus Value (a secondary name)
	 * and Object (a site's gateway type) when not null.
	 */
	public static String light(String kind, String id, String description, String value, String object) {
		String inner = el("ID", id) + el("Description", description);
		if (value != null) {
			inner += el("Value", value);
		}
		if (object != null) {
			inner += el("Object", object);
		}
		return "<LightComponentOf" + kind + ">" + inner + "</LightComponentOf" + kind + ">";
	}

	// ---- reading posted XML ----

	/** The root element of a posted body, which must have the given local name. */
	public static Element parse(byte[] body, String root) throws Fail {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (!root.equals(e.getLocalName())) {
				throw new Fail(INVALID_DATA);
			}
			return e;
		} catch (Fail e) {
			throw e;
		} catch (Exception e) {
			throw new Fail(INVALID_DATA);
		}
	}

	/** The child elements of parent with that local name, in order. */
	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	public static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first child with that name, or null when there is none. */
	public static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	/** The text, or def when the child is missing. */
	public static String text(Element parent, String name, String def) {
		String t = text(parent, name);
		return t == null ? def : t;
	}
}
