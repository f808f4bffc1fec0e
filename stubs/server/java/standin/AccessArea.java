/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import standin.State.AccessLevel;
import standin.State.AccessLevelItem;
import standin.State.Card;
import standin.State.CardAccess;
import standin.State.Interval;
import standin.State.Schedule;
import standin.State.SecondaryLevel;

/**
 * Access levels and schedules: the lists of a site, reading, saving and deleting one. Saving a new
 * one needs the NEW card right, saving an existing one SAVE, deleting DELETE.
 */
class AccessArea implements StandInServer.Area {

	static final String[] DAYS = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
	static final int MAX_INTERVALS = 20;

	private final State state;

	AccessArea(State state) {
		this.state = state;
	}

	@Override
	public Reply handle(Request r) throws Reply.Fail {
		if (r.is("GET", "Sites", "*", "AccessLevels")) {
			r.session();
			String siteId = site(r.part(1));
			StringBuilder b = new StringBuilder();
			for (AccessLevel a : state.accessLevels.values()) {
				if (a.siteId.equals(siteId)) {
					b.append(Reply.light("AccessLevel", a.id, a.name, a.secondName, null));
				}
			}
			return Reply.xml("ArrayOfLightComponentOfAccessLevel", b.toString());
		} else if (r.is("GET", "Sites", "*", "Schedules")) {
			r.session();
			String siteId = site(r.part(1));
			StringBuilder b = new StringBuilder();
			for (Schedule s : state.schedules.values()) {
				if (s.siteId.equals(siteId)) {
					b.append(Reply.light("Schedule", s.id, s.name, s.secondName, null));
				}
			}
			return Reply.xml("ArrayOfLightComponentOfSchedule", b.toString());
		} else if (r.is("GET", "AccessLevels", "*")) {
			r.session();
			return Reply.xml("AccessLevel", levelXml(level(r.part(1))));
		} else if (r.is("POST", "AccessLevels", "*")) {
			r.sessionWithRight(r.part(1).equals("0") ? "NEW" : "SAVE");
			try {
				return saveLevel(r, r.part(1));
			} catch (Reply.Fail refused) {
				// the app reads a save refused for its content as the number 0
				return Reply.number("0");
			}
		} else if (r.is("DELETE", "AccessLevels", "*")) {
			return deleteLevel(r);
		} else if (r.is("GET", "Schedules", "*")) {
			r.session();
			return Reply.xml("Schedule", scheduleXml(schedule(r.part(1))));
		} else if (r.is("POST", "Schedules", "*")) {
			r.sessionWithRight(r.part(1).equals("0") ? "NEW" : "SAVE");
			try {
				return saveSchedule(r, r.part(1));
			} catch (Reply.Fail refused) {
				// the app reads a save refused for its content as the number 0
				return Reply.number("0");
			}
		} else if (r.is("DELETE", "Schedules", "*")) {
			return deleteSchedule(r);
		}
		return null;
	}

	private String site(String id) throws Reply.Fail {
		if (state.site(id) == null) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		return id;
	}

	private AccessLevel level(String id) throws Reply.Fail {
		AccessLevel a = state.accessLevel(id);
		if (a == null) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		return a;
	}

	private Schedule schedule(String id) throws Reply.Fail {
		Schedule s = state.schedule(id);
		if (s == null) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		return s;
	}

	/**
	 * The AccessLevel document. AllSchedule is written only for a level that covers every door
	 * (the app then keeps it from being changed); an empty item list is written self-closed.
	 */
	private String levelXml(AccessLevel a) {
		StringBuilder b = new StringBuilder();
		b.append(Reply.field("GatewaySiteID", a.siteId));
		b.append(Reply.field("DefaultScheduleID", "0")).append(Reply.field("DefaultFloorGroupID", "0"));
		b.append(Reply.field("PrimaryName", a.name)).append(Reply.field("SecondaryName", a.secondName));
		if (!a.modifiable()) {
			b.append(Reply.field("AllSchedule", a.allSchedule));
		}
		if (a.items.isEmpty()) {
			b.append("<AccessLevelItems xmlns=\"\"/>");
		} else {
			b.append("<AccessLevelItems xmlns=\"\">");
			for (AccessLevelItem i : a.items) {
				b.append("<AccessLevelItem>").append(Reply.el("FloorGroupID", i.floorGroupId)).append(Reply.el("DoorID", i.doorId));
				b.append(Reply.el("ScheduleID", i.scheduleId)).append(Reply.el("Session", "Kantech.SmartLinkSDK.OperatorSession"));
				b.append(Reply.el("ID", i.id)).append(Reply.el("State", "Unchanged")).append("</AccessLevelItem>");
			}
			b.append("</AccessLevelItems>");
		}
		b.append(Reply.field("Session", "Kantech.SmartLinkSDK.OperatorSession"));
		b.append(Reply.field("ID", a.id)).append(Reply.field("State", "Unchanged"));
		return b.toString();
	}

	/**
	 * POST AccessLevels/{id}?sdKey=K with an AccessLevel document; id 0 adds one on its
	 * GatewaySiteID. The posted items replace the level's items: each door must be a door of the
	 * level's site, each schedule and floor group 0 or one of that site; a door named twice keeps
	 * its last item. A level that covers every door keeps its items. Answers the id; the caller
	 * has checked the session and rights.
	 */
	private Reply saveLevel(Request r, String id) throws Reply.Fail {
		boolean isNew = id.equals("0");
		AccessLevel old = isNew ? null : level(id);
		Element root = Reply.parse(r.body, "AccessLevel");
		String siteId = isNew ? site(Reply.text(root, "GatewaySiteID")) : old.siteId;
		AccessLevel a = new AccessLevel(isNew ? state.newId(state.accessLevels) : id, siteId, "", "");
		a.name = Reply.text(root, "PrimaryName", isNew ? "" : old.name);
		a.secondName = Reply.text(root, "SecondaryName", isNew ? "" : old.secondName);
		if (a.name.isEmpty()) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
		Element items = Reply.child(root, "AccessLevelItems");
		if (!isNew && (!old.modifiable() || items == null)) {
			a.allSchedule = old.allSchedule;
			a.items.addAll(old.items);
		} else if (items != null) {
			Map<String, AccessLevelItem> byDoor = new LinkedHashMap<String, AccessLevelItem>();
			for (Element e : Reply.children(items, "AccessLevelItem")) {
				State.Door door = state.door(Reply.text(e, "DoorID"));
				String scheduleId = Reply.text(e, "ScheduleID", "0");
				String floorGroupId = Reply.text(e, "FloorGroupID", "0");
				if (door == null || !door.siteId.equals(siteId)) {
					throw new Reply.Fail(Reply.INVALID_ID);
				}
				Schedule s = state.schedule(scheduleId);
				State.FloorGroup fg = state.floorGroups.get(floorGroupId);
				if ((!scheduleId.equals("0") && (s == null || !s.siteId.equals(siteId)))
						|| (!floorGroupId.equals("0") && (fg == null || !fg.siteId.equals(siteId)))) {
					throw new Reply.Fail(Reply.INVALID_ID);
				}
				byDoor.remove(door.id);
				byDoor.put(door.id, new AccessLevelItem(state.newSubId(), door.id, scheduleId, floorGroupId));
			}
			a.items.addAll(byDoor.values());
		}
		state.accessLevels.put(a.id, a);
		return Reply.number(a.id);
	}

	/** DELETE AccessLevels/{id}: not a level covering every door, nor one a card uses. */
	private Reply deleteLevel(Request r) throws Reply.Fail {
		r.sessionWithRight("DELETE");
		AccessLevel a = level(r.part(1));
		if (!a.modifiable()) {
			throw new Reply.Fail(Reply.SECURITY_RESTRICTED);
		}
		for (Card c : state.cards.values()) {
			for (CardAccess ca : c.access.values()) {
				if (ca.accessLevelId.equals(a.id)) {
					throw new Reply.Fail(Reply.IN_USE);
				}
				for (SecondaryLevel s : ca.secondary) {
					if (s.accessLevelId.equals(a.id)) {
						throw new Reply.Fail(Reply.IN_USE);
					}
				}
			}
		}
		state.accessLevels.remove(a.id);
		return Reply.ok();
	}

	/**
	 * The Schedule document. Intervals is always written with both tags and the schedule's own ID
	 * comes after it: the app reads every ID element as the schedule's.
	 */
	private String scheduleXml(Schedule s) {
		StringBuilder b = new StringBuilder();
		b.append(Reply.field("GatewaySiteID", s.siteId));
		b.append(Reply.field("PrimaryName", s.name)).append(Reply.field("SecondaryName", s.secondName));
		b.append(Reply.field("AllValid", "False")).append(Reply.field("Extended", Reply.bool(s.extended)));
		b.append("<Intervals xmlns=\"\">");
		int n = 1;
		for (Interval i : s.intervals) {
			b.append("<ScheduleInterval>").append(Reply.el("IntervalID", String.valueOf(n++)));
			b.append(Reply.el("StartTime", String.valueOf(i.start))).append(Reply.el("EndTime", String.valueOf(i.end)));
			for (int d = 0; d < 7; d++) {
				b.append(Reply.el(DAYS[d], Reply.bool(i.days[d])));
			}
			for (int h = 0; h < 4; h++) {
				b.append(Reply.el("Holiday" + (h + 1), Reply.bool(i.holidays[h])));
			}
			b.append("</ScheduleInterval>");
		}
		b.append("</Intervals>");
		b.append(Reply.field("Session", "Kantech.SmartLinkSDK.OperatorSession"));
		b.append(Reply.field("ID", s.id)).append(Reply.field("State", "Unchanged"));
		return b.toString();
	}

	/**
	 * POST Schedules/{id}?sdKey=K with a Schedule document; id 0 adds one on its GatewaySiteID.
	 * The posted intervals (at most 20, times in minutes 0 to 1440, start not after end) replace
	 * the schedule's, empty ones included. Answers the id; the caller has checked the session
	 * and rights.
	 */
	private Reply saveSchedule(Request r, String id) throws Reply.Fail {
		boolean isNew = id.equals("0");
		Schedule old = isNew ? null : schedule(id);
		Element root = Reply.parse(r.body, "Schedule");
		String siteId = isNew ? site(Reply.text(root, "GatewaySiteID")) : old.siteId;
		Schedule s = new Schedule(isNew ? state.newId(state.schedules) : id, siteId, "", "");
		s.name = Reply.text(root, "PrimaryName", isNew ? "" : old.name);
		s.secondName = Reply.text(root, "SecondaryName", isNew ? "" : old.secondName);
		s.extended = "True".equalsIgnoreCase(Reply.text(root, "Extended", isNew ? "False" : Reply.bool(old.extended)));
		if (s.name.isEmpty()) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
		Element intervals = Reply.child(root, "Intervals");
		if (intervals == null) {
			if (!isNew) {
				s.intervals.addAll(old.intervals);
			}
		} else {
			List<Element> list = Reply.children(intervals, "ScheduleInterval");
			if (list.size() > MAX_INTERVALS) {
				throw new Reply.Fail(Reply.INVALID_DATA);
			}
			for (Element e : list) {
				Interval i = new Interval(minutes(Reply.text(e, "StartTime", "0")), minutes(Reply.text(e, "EndTime", "0")));
				if (i.start > i.end) {
					throw new Reply.Fail(Reply.INVALID_DATA);
				}
				for (int d = 0; d < 7; d++) {
					i.days[d] = "True".equalsIgnoreCase(Reply.text(e, DAYS[d]));
				}
				for (int h = 0; h < 4; h++) {
					i.holidays[h] = "True".equalsIgnoreCase(Reply.text(e, "Holiday" + (h + 1)));
				}
				s.intervals.add(i);
			}
		}
		state.schedules.put(s.id, s);
		return Reply.number(s.id);
	}

	private static int minutes(String text) throws Reply.Fail {
		try {
			int m = Integer.parseInt(text);
			if (m >= 0 && m <= 1440) {
				return m;
			}
		} catch (NumberFormatException e) {
			// falls through to the error
		}
		throw new Reply.Fail(Reply.INVALID_DATA);
	}

	/** DELETE Schedules/{id}: not one an access level uses. */
	private Reply deleteSchedule(Request r) throws Reply.Fail {
		r.sessionWithRight("DELETE");
		Schedule s = schedule(r.part(1));
		for (AccessLevel a : state.accessLevels.values()) {
			if (a.allSchedule.equals(s.id)) {
				throw new Reply.Fail(Reply.IN_USE);
			}
			for (AccessLevelItem i : a.items) {
				if (i.scheduleId.equals(s.id)) {
					throw new Reply.Fail(Reply.IN_USE);
				}
			}
		}
		state.schedules.remove(s.id);
		return Reply.ok();
	}
}
