/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * One request as the areas see it: the method, the path after /smartservice/ split at '/', the
 * query parameters and the body. Parameter names are matched in any case; values are decoded as
 * the app sends them ('+' is a space, %XX an escaped byte, a stray '%' stays as it is).
 */
public class Request {

	public final String method;
	public final String[] parts;
	public final Map<String, String> query = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public final byte[] body;
	private final State state;

	public Request(State state, String method, String path, String rawQuery, byte[] body) {
		this.state = state;
		this.method = method.toUpperCase();
		String[] raw = path.split("/", -1);
		int n = raw.length;
		if (n > 0 && raw[n - 1].isEmpty()) {
			n--;
		}
		parts = new String[n];
		for (int i = 0; i < n; i++) {
			parts[i] = decode(raw[i], false);
		}
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
				if (!query.containsKey(key)) {
					query.put(key, value);
				}
			}
		}
		this.body = body;
	}

	/**
	 * True when the method matches and the path has these segments, in any case; "*" stands for any
	 * one segment.
	 */
	public boolean is(String method, String... pattern) {
		if (!this.method.equals(method) || parts.length != pattern.length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (!pattern[i].equals("*") && !pattern[i].equalsIgnoreCase(parts[i])) {
				return false;
			}
		}
		return true;
	}

	public String part(int i) {
		return parts[i];
	}

	/** The parameter, or null when absent. */
	public String param(String name) {
		return query.get(name);
	}

	/** The parameter; a missing or empty one fails with the given code. */
	public String require(String name, String code) throws Reply.Fail {
		String v = query.get(name);
		if (v == null || v.trim().isEmpty()) {
			throw new Reply.Fail(code);
		}
		return v.trim();
	}

	/** The session named by sdKey; an unknown or ended key fails with INVALID_SESSION. */
	public State.Session session() throws Reply.Fail {
		State.Session s = state.session(query.get("sdKey"));
		if (s == null) {
			throw new Reply.Fail(Reply.INVALID_SESSION);
		}
		return s;
	}

	/** The session, whose user must hold the card right. */
	public State.Session sessionWithRight(String right) throws Reply.Fail {
		State.Session s = session();
		if (!s.user.hasRight(right)) {
			throw new Reply.Fail(Reply.SECURITY_RESTRICTED);
		}
		return s;
	}

	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b == '+' && plusIsSpace) {
				out.write(' ');
			} else if (b == '%' && i + 2 < bytes.length && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
				out.write(hex(bytes[i + 1]) * 16 + hex(bytes[i + 2]));
				i += 2;
			} else {
				out.write(b);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte b) {
		return Character.digit((char) b, 16);
	}
}
