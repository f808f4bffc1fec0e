/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.State.Event;
import standin.State.Named;
import standin.State.Session;

/**
 * Events, the report list and SendReportByEmail.
 */
class EventsReportsArea implements StandInServer.Area {

	private final State state;
	/** How many of state.events each session key has been sent. */
	private final Map<String, Integer> sent = new HashMap<String, Integer>();

	EventsReportsArea(State state) {
		this.state = state;
	}

	@Override
	public Reply handle(Request r) throws Reply.Fail {
		if (r.is("GET", "Events")) {
			return events(r);
		} else if (r.is("GET", "Reports")) {
			r.session();
			List<String> rows = new ArrayList<String>();
			for (Named n : state.reports.values()) {
				rows.add(Reply.row("PKDATA", n.id, "DESCRIPTION", n.name));
			}
			return Reply.rows(rows);
		} else if (r.is("GET", "SendReportByEmail")) {
			return sendReport(r);
		}
		return null;
	}

	/**
	 * GET Events?filter=F&contains=0|1: the events this session has not been sent yet, oldest
	 * first, whose text holds F (contains=1) or starts with it (contains=0), in any case; the app
	 * adds them to the ones it holds and shows the newest first. Each row has CLT (colour), DT
	 * (date), ETXT (text) and P1TXT..P4TXT (details).
	 */
	private Reply events(Request r) throws Reply.Fail {
		Session session = r.session();
		String filter = r.param("filter") == null ? "" : r.param("filter").trim().toLowerCase();
		boolean contains = !"0".equals(r.param("contains"));
		Integer from = sent.get(session.key);
		List<String> rows = new ArrayList<String>();
		for (int i = from == null ? 0 : from; i < state.events.size(); i++) {
			Event e = state.events.get(i);
			String text = e.text.toLowerCase();
			if (contains ? text.contains(filter) : text.startsWith(filter)) {
				rows.add(Reply.row("CLT", e.color, "DT", e.date, "ETXT", e.text, "P1TXT", e.details[0], "P2TXT", e.details[1],
						"P3TXT", e.details[2], "P4TXT", e.details[3]));
			}
		}
		sent.put(session.key, state.events.size());
		return Reply.rows(rows);
	}

	/**
	 * GET SendReportByEmail?reportID=R&startDate=yyyymmdd&endDate=yyyymmdd&startTime=HH:MM:SS
	 * &endTime=HH:MM:SS&email=A&reportFormat=F: a known report, a start before the end and a
	 * well-formed address; the request is recorded and no mail leaves.
	 */
	private Reply sendReport(Request r) throws Reply.Fail {
		Session session = r.session();
		String reportId = r.require("reportID", Reply.INVALID_ID);
		if (!state.reports.containsKey(reportId)) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		LocalDateTime start = dateTime(r.param("startDate"), r.param("startTime"));
		LocalDateTime end = dateTime(r.param("endDate"), r.param("endTime"));
		if (!start.isBefore(end)) {
			throw new Reply.Fail(Reply.INVALID_DATE);
		}
		String email = r.param("email") == null ? "" : r.param("email").trim();
		if (!LoginArea.EMAIL.matcher(email).matches()) {
			throw new Reply.Fail(Reply.INVALID_EMAIL);
		}
		String format = r.param("reportFormat") == null ? "" : r.param("reportFormat").trim();
		state.reportRequests.add(new State.ReportRequest(reportId, State.formatDate(start), State.formatDate(end), email, format,
				session.user.name));
		return Reply.ok();
	}

	private static LocalDateTime dateTime(String date, String time) throws Reply.Fail {
		try {
			if (!date.matches("\\d{8}") || !time.matches("\\d{2}:\\d{2}:\\d{2}")) {
				throw new Reply.Fail(Reply.INVALID_DATE);
			}
			LocalDate d = LocalDate.of(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)),
					Integer.parseInt(date.substring(6)));
			return d.atTime(LocalTime.parse(time));
		} catch (Reply.Fail e) {
			throw e;
		} catch (RuntimeException e) {
			throw new Reply.Fail(Reply.INVALID_DATE);
		}
	}
}
