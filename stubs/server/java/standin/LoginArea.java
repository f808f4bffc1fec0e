/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.util.regex.Pattern;

/**
 * Login, Logout and EmailPassword: the users and their sessions.
 */
class LoginArea implements StandInServer.Area {

	static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9+._%-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+");

	private final State state;

	LoginArea(State state) {
		this.state = state;
	}

	@Override
	public Reply handle(Request r) throws Reply.Fail {
		if (r.is("GET", "Login")) {
			return login(r);
		} else if (r.is("GET", "Logout")) {
			state.endSession(r.session().key);
			return Reply.ok();
		} else if (r.is("GET", "EmailPassword")) {
			return emailPassword(r);
		}
		return null;
	}

	/**
	 * GET Login?userName=U&password=P. The reply holds the session key, the user's card rights, the
	 * extended-schedule flag and the ten card-info labels.
	 */
	private Reply login(Request r) throws Reply.Fail {
		State.User user = state.user(r.param("userName") == null ? "" : r.param("userName").trim());
		if (user == null) {
			throw new Reply.Fail(Reply.INVALID_LOGINNAME);
		}
		if (!user.password.equals(r.param("password"))) {
			throw new Reply.Fail(Reply.INVALID_PASSWORD);
		}
		State.Session session = state.openSession(user);
		if (session == null) {
			throw new Reply.Fail(Reply.SESSION_FULL);
		}
		StringBuilder b = new StringBuilder();
		b.append(Reply.el("SessionKey", session.key));
		b.append(Reply.el("UserName", user.name));
		b.append(Reply.el("CardRight", user.cardRight));
		b.append(Reply.el("ENHANCESCHEDULE", Reply.bool(user.enhanceSchedule)));
		for (int i = 0; i < 10; i++) {
			b.append(Reply.el("LABELCARDINFO" + (i + 1), state.cardInfoLabels[i]));
		}
		return Reply.xml("LoginResult", b.toString());
	}

	/** GET EmailPassword?email=A: known addresses are recorded; no mail leaves. */
	private Reply emailPassword(Request r) throws Reply.Fail {
		String email = r.param("email") == null ? "" : r.param("email").trim();
		for (State.User u : state.users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				state.passwordEmails.add(email);
				return Reply.ok();
			}
		}
		throw new Reply.Fail(Reply.INVALID_EMAIL);
	}
}
