/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The in-memory data of the stand-in server: the model classes, the collections that hold them
 * and the small operations that several areas share (sessions, ids, clock, events). The server
 * locks this object for each request; a test that changes it while the app may be sending
 * requests does the same with synchronized (state). Seed.seed fills a new State.
 */
public class State {

	/** A user allowed to log in. cardRight is sent as is, e.g. "Read, New, Save" or "None". */
	public static class User {
		public String name;
		public String password;
		public String email;
		public String cardRight;
		public boolean enhanceSchedule;
		/** False makes every door, elevator, input and relay command answer SECURITYRESTRICTED. */
		public boolean operate = true;

		public User(String name, String password, String email, String cardRight, boolean enhanceSchedule) {
			this.name = name;
			this.password = password;
			this.email = email;
			this.cardRight = cardRight;
			this.enhanceSchedule = enhanceSchedule;
		}

		/** True when the comma-separated cardRight names the right, in any case. */
		public boolean hasRight(String right) {
			for (String r : cardRight.split(",")) {
				if (r.trim().equalsIgnoreCase(right)) {
					return true;
				}
			}
			return false;
		}
	}

	public static class Session {
		public final String key;
		public final User user;

		Session(String key, User user) {
			this.key = key;
			this.user = user;
		}
	}

	public static class Site {
		public final String id;
		public String name;
		/** The gateway type code; "19" is the one the app gives secondary access levels. */
		public String object;

		public Site(String id, String name, String object) {
			this.id = id;
			this.name = name;
			this.object = object;
		}
	}

	/** Anything with an id and a site: doors, elevators, floor groups, inputs, relays. */
	public static class Component {
		public final String id;
		public final String siteId;
		public String name;
		public String secondName = "";
		/** False stands for a component whose controller does not answer. */
		public boolean exists = true;

		Component(String id, String siteId, String name) {
			this.id = id;
			this.siteId = siteId;
			this.name = name;
		}
	}

	public enum LockMode {
		SCHEDULE, LOCKED, UNLOCKED
	}

	/** How long a one-time access keeps reporting ONETIMEACCESS, in milliseconds. */
	public static final long PULSE_MS = 5000;

	/** A door or an elevator: both are locked, unlocked and pulsed the same way. */
	public static class Lockable extends Component {
		public LockMode mode = LockMode.SCHEDULE;
		/** What the schedule gives when mode is SCHEDULE. */
		public boolean scheduleUnlocked;
		public boolean open;
		public boolean readerEnabled = true;
		/** End of a temporary unlock on the State clock, 0 when none. */
		public long unlockUntil;
		public long pulseUntil;

		Lockable(String id, String siteId, String name) {
			super(id, siteId, name);
		}

		public void lock() {
			mode = LockMode.LOCKED;
			unlockUntil = 0;
			pulseUntil = 0;
		}

		public void unlock(long until) {
			mode = LockMode.UNLOCKED;
			unlockUntil = until;
			pulseUntil = 0;
		}

		public void pulse(long now) {
			pulseUntil = now + PULSE_MS;
		}

		public void backToSchedule() {
			mode = LockMode.SCHEDULE;
			unlockUntil = 0;
			pulseUntil = 0;
		}

		/** LOCK, UNLOCKOPERATOR, UNLOCKSCHEDULE or ONETIMEACCESS; an ended temporary unlock goes back to schedule. */
		public String lockState(long now) {
			if (mode == LockMode.UNLOCKED && unlockUntil != 0 && unlockUntil <= now) {
				backToSchedule();
			}
			if (pulseUntil > now) {
				return "ONETIMEACCESS";
			}
			if (mode == LockMode.LOCKED) {
				return "LOCK";
			}
			if (mode == LockMode.UNLOCKED) {
				return "UNLOCKOPERATOR";
			}
			return scheduleUnlocked ? "UNLOCKSCHEDULE" : "LOCK";
		}
	}

	public static class Door extends Lockable {
		public Door(String id, String siteId, String name) {
			super(id, siteId, name);
		}
	}

	public static class Elevator extends Lockable {
		/** The floor group the last unlock, one-time access or temporary unlock named, "" when none. */
		public String floorGroup = "";
		public final TreeSet<String> disabledFloorGroups = new TreeSet<String>();

		public Elevator(String id, String siteId, String name) {
			super(id, siteId, name);
		}

		@Override
		public void lock() {
			super.lock();
			floorGroup = "";
		}

		@Override
		public void backToSchedule() {
			super.backToSchedule();
			floorGroup = "";
		}
	}

	public static class FloorGroup extends Component {
		public FloorGroup(String id, String siteId, String name) {
			super(id, siteId, name);
		}
	}

	public enum SupervisionMode {
		SCHEDULE, CONTINUOUS, NONE
	}

	public static class Input extends Component {
		/** The wiring supervision reported as SUPERVISION; "NONE" is an unsupervised input. */
		public String supervision;
		/** The physical state: NORMAL, ALARM or ACTIVATE. */
		public String status;
		public SupervisionMode mode = SupervisionMode.SCHEDULE;
		public boolean scheduleSupervised = true;
		public long noSupervisionUntil;

		public Input(String id, String siteId, String name, String supervision, String status) {
			super(id, siteId, name);
			this.supervision = supervision;
			this.status = status;
		}

		public boolean supervised(long now) {
			if (mode == SupervisionMode.NONE && noSupervisionUntil != 0 && noSupervisionUntil <= now) {
				mode = SupervisionMode.SCHEDULE;
				noSupervisionUntil = 0;
			}
			if (mode == SupervisionMode.NONE) {
				return false;
			}
			return mode == SupervisionMode.CONTINUOUS || scheduleSupervised;
		}

		/** The STATE value: the physical state, with NOTSUPERVISED appended while supervision is off. */
		public String stateCode(long now) {
			return supervised(now) ? status : status + "NOTSUPERVISED";
		}
	}

	public enum RelayMode {
		SCHEDULE, ACTIVE, INACTIVE
	}

	public static class Relay extends Component {
		public RelayMode mode = RelayMode.SCHEDULE;
		public boolean scheduleActive;
		public long activeUntil;

		public Relay(String id, String siteId, String name) {
			super(id, siteId, name);
		}

		public boolean active(long now) {
			if (mode == RelayMode.ACTIVE && activeUntil != 0 && activeUntil <= now) {
				mode = RelayMode.SCHEDULE;
				activeUntil = 0;
			}
			return mode == RelayMode.ACTIVE || (mode == RelayMode.SCHEDULE && scheduleActive);
		}
	}

	/** A card type, a badge layout or a report: an id and a name. */
	public static class Named {
		public final String id;
		public String name;

		public Named(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** One of a card's up to five numbers, with its own end date and state. */
	public static class CardNumber {
		public String number;
		public String endDate = NO_DATE;
		public boolean usingEndDate;
		/** Valid or Stolen\Lost. */
		public String state = "Valid";

		public CardNumber(String number) {
			this.number = number;
		}
	}

	public static class SecondaryLevel {
		public final String id;
		public String siteId;
		public String accessLevelId;
		/** "0" or "1", as the app writes it. */
		public String useEndDate = "0";
		/** As the app writes it; 1899\12\30 is its empty date. */
		public String endDate = "1899\\12\\30";

		public SecondaryLevel(String id, String siteId, String accessLevelId) {
			this.id = id;
			this.siteId = siteId;
			this.accessLevelId = accessLevelId;
		}
	}

	/** A card's access level on one site, with the secondary levels of a "19" site. */
	public static class CardAccess {
		public final String id;
		public String accessLevelId;
		public final List<SecondaryLevel> secondary = new ArrayList<SecondaryLevel>();

		public CardAccess(String id, String accessLevelId) {
			this.id = id;
			this.accessLevelId = accessLevelId;
		}
	}

	public static class Card {
		public final String id;
		public String userName;
		/** Valid, Invalid, Stolen\Lost, Pending or Expired. */
		public String state = "Valid";
		public final List<CardNumber> numbers = new ArrayList<CardNumber>();
		public String startDate = NO_DATE;
		public String endDate = NO_DATE;
		public boolean usingEndDate;
		public boolean waitForKeypad;
		public String pin = "";
		public String cardType = "0";
		public String badge = "0";
		public final String[] info = { "", "", "", "", "", "", "", "", "", "" };
		/** Site id to access level, in the order of the sites. */
		public final Map<String, CardAccess> access = new LinkedHashMap<String, CardAccess>();
		public byte[] photo;
		public int modificationCount;

		public Card(String id, String userName) {
			this.id = id;
			this.userName = userName;
		}

		public String numbersText() {
			StringBuilder b = new StringBuilder();
			for (CardNumber n : numbers) {
				if (b.length() > 0) {
					b.append(',');
				}
				b.append(n.number);
			}
			return b.toString();
		}
	}

	public static class AccessLevelItem {
		public final String id;
		public String doorId;
		public String scheduleId;
		public String floorGroupId;

		public AccessLevelItem(String id, String doorId, String scheduleId, String floorGroupId) {
			this.id = id;
			this.doorId = doorId;
			this.scheduleId = scheduleId;
			this.floorGroupId = floorGroupId;
		}
	}

	public static class AccessLevel {
		public final String id;
		public String siteId;
		public String name;
		public String secondName = "";
		/** The schedule of a level that covers every door; such a level cannot be changed. "" for others. */
		public String allSchedule = "";
		public final List<AccessLevelItem> items = new ArrayList<AccessLevelItem>();

		public AccessLevel(String id, String siteId, String name, String secondName) {
			this.id = id;
			this.siteId = siteId;
			this.name = name;
			this.secondName = secondName;
		}

		public boolean modifiable() {
			return allSchedule.isEmpty();
		}
	}

	public static class Interval {
		/** Minutes from midnight, 0 to 1440. */
		public int start;
		public int end;
		/** Monday at 0 to Sunday at 6, as the app's arrays. */
		public final boolean[] days = new boolean[7];
		public final boolean[] holidays = new boolean[4];

		public Interval(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	public static class Schedule {
		public final String id;
		public String siteId;
		public String name;
		public String secondName = "";
		public boolean extended;
		public final List<Interval> intervals = new ArrayList<Interval>();

		public Schedule(String id, String siteId, String name, String secondName) {
			this.id = id;
			this.siteId = siteId;
			this.name = name;
			this.secondName = secondName;
		}
	}

	public static class Event {
		/** Colour number 0 to 11. */
		public final String color;
		public final String date;
		public final String text;
		public final String[] details;

		public Event(String color, String date, String text, String... details) {
			this.color = color;
			this.date = date;
			this.text = text;
			this.details = new String[] { "", "", "", "" };
			for (int i = 0; i < details.length && i < 4; i++) {
				this.details[i] = details[i];
			}
		}
	}

	/** A report that SendReportByEmail accepted; no mail leaves. */
	public static class ReportRequest {
		public final String reportId;
		public final String start;
		public final String end;
		public final String email;
		public final String format;
		public final String userName;

		public ReportRequest(String reportId, String start, String end, String email, String format, String userName) {
			this.reportId = reportId;
			this.start = start;
			this.end = end;
			this.email = email;
			this.format = format;
			this.userName = userName;
		}
	}

	/** The server's empty date, in the form it writes dates. */
	public static final String NO_DATE = "1/1/0001 12:00:00 AM";

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	public final Map<String, Site> sites = new LinkedHashMap<String, Site>();
	public final Map<String, Door> doors = new LinkedHashMap<String, Door>();
	public final Map<String, Elevator> elevators = new LinkedHashMap<String, Elevator>();
	public final Map<String, FloorGroup> floorGroups = new LinkedHashMap<String, FloorGroup>();
	public final Map<String, Input> inputs = new LinkedHashMap<String, Input>();
	public final Map<String, Relay> relays = new LinkedHashMap<String, Relay>();
	public final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	public final Map<String, Named> cardTypes = new LinkedHashMap<String, Named>();
	public final Map<String, Named> badgeLayouts = new LinkedHashMap<String, Named>();
	public final Map<String, AccessLevel> accessLevels = new LinkedHashMap<String, AccessLevel>();
	public final Map<String, Schedule> schedules = new LinkedHashMap<String, Schedule>();
	public final Map<String, Named> reports = new LinkedHashMap<String, Named>();
	/** Newest last; Events sends each session those it has not had yet, oldest first. */
	public final List<Event> events = new ArrayList<Event>();
	public final List<ReportRequest> reportRequests = new ArrayList<ReportRequest>();
	/** Addresses that EmailPassword accepted. */
	public final List<String> passwordEmails = new ArrayList<String>();
	/** LABELCARDINFO1..10 of the login reply. */
	public final String[] cardInfoLabels = new String[10];

	private int sessionLimit = 3;
	private long clockOffset;
	private int nextSubId = 1000;
	private final SecureRandom random = new SecureRandom();

	/** A state with the seeded data. */
	public State() {
		this(true);
	}

	/** An empty state when seed is false, for tests that build their own data. */
	public State(boolean seed) {
		if (seed) {
			Seed.seed(this);
		}
	}

	// ---- clock ----

	/** The clock that timed commands use: the system clock moved by advanceClock. */
	public synchronized long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** Moves the clock forward, e.g. past the end of a temporary unlock. */
	public synchronized void advanceClock(long millis) {
		clockOffset += millis;
	}

	public synchronized String nowText() {
		return formatDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault()));
	}

	/** The server's date form, e.g. "3/7/2016 2:05:09 PM". */
	public static String formatDate(LocalDateTime d) {
		int hour = d.getHour() % 12 == 0 ? 12 : d.getHour() % 12;
		return d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + String.format("%04d", d.getYear()) + " " + hour + ":"
				+ String.format("%02d:%02d", d.getMinute(), d.getSecond()) + (d.getHour() < 12 ? " AM" : " PM");
	}

	// ---- sessions ----

	public synchronized int getSessionLimit() {
		return sessionLimit;
	}

	public synchronized void setSessionLimit(int limit) {
		sessionLimit = limit;
	}

	public synchronized Session session(String key) {
		return key == null ? null : sessions.get(key);
	}

	/** A new session with a fresh random key, or null when all sessions are taken. */
	public synchronized Session openSession(User user) {
		if (sessions.size() >= sessionLimit) {
			return null;
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes) {
			key.append(String.format("%02x", b & 0xff));
		}
		Session s = new Session(key.toString(), user);
		sessions.put(s.key, s);
		return s;
	}

	public synchronized boolean endSession(String key) {
		return sessions.remove(key) != null;
	}

	public synchronized void endAllSessions() {
		sessions.clear();
	}

	/** The key of the newest session of that user, or null. */
	public synchronized String sessionKeyOf(String userName) {
		String key = null;
		for (Session s : sessions.values()) {
			if (s.user.name.equalsIgnoreCase(userName)) {
				key = s.key;
			}
		}
		return key;
	}

	public synchronized User user(String name) {
		for (User u : users.values()) {
			if (u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	public synchronized void addUser(User u) {
		users.put(u.name, u);
	}

	// ---- lookups for tests and areas ----

	public synchronized Site site(String id) {
		return id == null ? null : sites.get(id);
	}

	public synchronized Door door(String id) {
		return id == null ? null : doors.get(id);
	}

	public synchronized Elevator elevator(String id) {
		return id == null ? null : elevators.get(id);
	}

	public synchronized Input input(String id) {
		return id == null ? null : inputs.get(id);
	}

	public synchronized Relay relay(String id) {
		return id == null ? null : relays.get(id);
	}

	public synchronized Card card(String id) {
		return id == null ? null : cards.get(id);
	}

	public synchronized Card cardByUserName(String userName) {
		for (Card c : cards.values()) {
			if (c.userName.equalsIgnoreCase(userName)) {
				return c;
			}
		}
		return null;
	}

	public synchronized int cardCount() {
		return cards.size();
	}

	public synchronized AccessLevel accessLevel(String id) {
		return id == null ? null : accessLevels.get(id);
	}

	public synchronized Schedule schedule(String id) {
		return id == null ? null : schedules.get(id);
	}

	/** The door, elevator, input or relay with that id, or null. */
	public synchronized Component component(String id) {
		if (id == null) {
			return null;
		}
		if (doors.containsKey(id)) {
			return doors.get(id);
		}
		if (elevators.containsKey(id)) {
			return elevators.get(id);
		}
		if (inputs.containsKey(id)) {
			return inputs.get(id);
		}
		return relays.get(id);
	}

	/** The door's lock state now, e.g. "LOCK"; null for an unknown door. */
	public synchronized String lockState(String doorOrElevatorId) {
		Lockable l = door(doorOrElevatorId) != null ? door(doorOrElevatorId) : elevator(doorOrElevatorId);
		return l == null ? null : l.lockState(now());
	}

	/** The components of one kind on a site, in seeded order. */
	public synchronized <T extends Component> List<T> onSite(Map<String, T> map, String siteId) {
		List<T> list = new ArrayList<T>();
		for (T c : map.values()) {
			if (siteId == null || c.siteId.equals(siteId)) {
				list.add(c);
			}
		}
		return list;
	}

	// ---- ids and events ----

	/** One more than the highest numeric key of the map, at least 1. */
	public synchronized String newId(Map<String, ?> map) {
		int max = 0;
		for (String key : map.keySet()) {
			try {
				max = Math.max(max, Integer.parseInt(key));
			} catch (NumberFormatException e) {
				// keys that are not numbers do not count
			}
		}
		return String.valueOf(max + 1);
	}

	/** An id for a card access level, secondary level or access level item. */
	public synchronized String newSubId() {
		return String.valueOf(nextSubId++);
	}

	public synchronized Event addEvent(String color, String text, String... details) {
		Event e = new Event(color, nowText(), text, details);
		events.add(e);
		return e;
	}
}
