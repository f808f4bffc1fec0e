/*
 * Unit tests of how XmlHandler and its subclasses report a reply's status. The parse helper feeds
 * a string as UTF-8 bytes to ParserHelper and returns the same handler for assertions. The last
 * test starts the test server on a free port, logs in with an HTTP GET, then parses a live doors
 * list from it.
 */
package com.belrinex.kantech2in1.xml;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XmlHandlerTest {

	/**
	 * Generic so a subclass handler comes back with its own type and its getters can be called
	 * without a cast.
	 */
	private static <T extends XmlHandler> T parse(T handler, String xml) throws Exception {
		ParserHelper.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		return handler;
	}

	@Test
	public void readsTheStatusOfAReply() throws Exception {
		// A namespace on the root does not change the reading: no Error element means no error, an
		// empty message, a valid session and one that is not full.
		XmlHandler plain = parse(new XmlHandler(), "<Result xmlns=\"urn:x\"><Done>1</Done></Result>");
		assertFalse(plain.hasError());
		assertEquals("", plain.getMessage());
		assertTrue(plain.isSessionValid());
		assertFalse(plain.isSessionFull());

		// The Error element's text becomes the message; an error other than the session ones
		// leaves the session valid.
		XmlHandler error = parse(new XmlHandler(), "<Result xmlns=\"urn:x\"><Error>SMARTLINK_INVALID_PASSWORD</Error></Result>");
		assertTrue(error.hasError());
		assertEquals("SMARTLINK_INVALID_PASSWORD", error.getMessage());
		assertTrue(error.isSessionValid());
		assertFalse(error.isSessionFull());

		XmlHandler expired = parse(new XmlHandler(), "<Result><Error>" + XmlHandler.INVALID_SESSION + "</Error></Result>");
		assertTrue(expired.hasError());
		assertFalse(expired.isSessionValid());

		// SESSION_FULL sets the full flag but, unlike INVALID_SESSION, keeps the session valid.
		XmlHandler full = parse(new XmlHandler(), "<Result><Error>" + XmlHandler.SESSION_FULL + "</Error></Result>");
		assertTrue(full.isSessionFull());
		assertTrue(full.isSessionValid());
	}

	@Test
	public void aReplyThatNeverCameNeitherFailsNorEndsTheSession() {
		// A handler that never parsed anything has no error, a valid session and an empty message,
		// and CardAddXmlHandler's number starts at "0".
		XmlHandler unread = new CardAddXmlHandler();
		assertFalse(unread.hasError());
		assertTrue(unread.isSessionValid());
		assertEquals("", unread.getMessage());
		assertEquals("0", ((CardAddXmlHandler) unread).getNumber());
	}

	@Test
	public void aListHandlerReadsTheItemsOfASitesList() throws Exception {
		// Port 0 lets the system choose a free port; serviceUrl gives the address actually bound.
		StandInServer server = StandInServer.start(0);
		try {
			// The login reply is closed unread: the call is made only so the server creates a
			// session, whose key is then taken from its state.
			new URL(server.serviceUrl() + "Login?userName=admin&password=admin123").openStream().close();
			String key = server.state().sessionKeyOf("admin");
			DoorsListXmlHandler doors = new DoorsListXmlHandler();
			ParserHelper.parse(new URL(server.serviceUrl() + "Sites/1/Doors?sdKey=" + key).openStream(), doors);
			assertFalse(doors.hasError());
			// The server's site 1 is expected to hold four doors, the first with id 101.
			assertEquals(4, doors.getObjects().size());
			assertEquals("101", doors.getObjects().get(0).getId());
			assertEquals("Main entrance", doors.getObjects().get(0).getName());
		} finally {
			server.stop();
		}
	}
}
