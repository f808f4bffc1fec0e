/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import standin.State.AccessLevel;
import standin.State.Card;
import standin.State.CardAccess;
import standin.State.CardNumber;
import standin.State.Named;
import standin.State.SecondaryLevel;
import standin.State.Session;

/**
 * Cards (list, search, read, save), their photos, card types and badge layouts. Reading cards
 * needs the READ card right, a new card NEW, a saved card SAVE.
 */
class CardsArea implements StandInServer.Area {

	/** A facility code and a number, e.g. 12:34567, or a plain number of up to ten digits. */
	static final String NUMBER_FORMAT = "\\d{1,5}:\\d{1,5}|\\d{1,10}";
	static final String[] CARD_STATES = { "Valid", "Invalid", "Stolen\\Lost", "Pending", "Expired" };

	private final State state;

	CardsArea(State state) {
		this.state = state;
	}

	@Override
	public Reply handle(Request r) throws Reply.Fail {
		if (r.is("GET", "Cards")) {
			return list(r);
		} else if (r.is("GET", "Cards", "*")) {
			r.sessionWithRight("READ");
			return Reply.xml("Card", cardXml(known(r.part(1))));
		} else if (r.is("POST", "Cards", "*")) {
			return save(r, r.part(1));
		} else if (r.is("GET", "CardTypes")) {
			r.session();
			return named(state.cardTypes);
		} else if (r.is("GET", "BadgeLayouts")) {
			r.session();
			return named(state.badgeLayouts);
		} else if (r.is("POST", "CardPictures", "*")) {
			return postPhoto(r);
		} else if (r.is("GET", "CardPictures", "*")) {
			r.sessionWithRight("READ");
			Card c = state.card(r.part(1));
			if (c == null || c.photo == null || c.photo.length == 0) {
				return Reply.notFound();
			}
			boolean png = c.photo.length > 4 && c.photo[1] == 'P' && c.photo[2] == 'N' && c.photo[3] == 'G';
			return new Reply(200, png ? "image/png" : "image/jpeg", c.photo);
		}
		return null;
	}

	private Card known(String id) throws Reply.Fail {
		Card c = state.card(id);
		if (c == null) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		return c;
	}

	private Reply named(Map<String, Named> map) {
		List<String> rows = new ArrayList<String>();
		for (Named n : map.values()) {
			rows.add(Reply.row("PKDATA", n.id, "DESCRIPTION", n.name));
		}
		return Reply.rows(rows);
	}

	/**
	 * GET Cards?filter=F&contains=0|1&numberofcards=N&listIndex=USERNAME|CARDNUMBER: the cards whose
	 * user name (or one of whose numbers) holds F (contains=1) or starts with it (contains=0), in
	 * any case, sorted on that field, at most N. "[COLON]" in F stands for ':'.
	 */
	private Reply list(Request r) throws Reply.Fail {
		r.sessionWithRight("READ");
		final boolean byNumber = "CARDNUMBER".equalsIgnoreCase(r.param("listIndex"));
		String filter = r.param("filter") == null ? "" : r.param("filter").replace("[COLON]", ":").trim().toLowerCase();
		boolean contains = "1".equals(r.param("contains"));
		int max = 100;
		try {
			if (r.param("numberofcards") != null) {
				max = Integer.parseInt(r.param("numberofcards").trim());
			}
		} catch (NumberFormatException e) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
		List<Card> found = new ArrayList<Card>();
		for (Card c : state.cards.values()) {
			List<String> fields = new ArrayList<String>();
			if (byNumber) {
				for (CardNumber n : c.numbers) {
					fields.add(n.number.toLowerCase());
				}
			} else {
				fields.add(c.userName.toLowerCase());
			}
			for (String f : fields) {
				if (contains ? f.contains(filter) : f.startsWith(filter)) {
					found.add(c);
					break;
				}
			}
		}
		found.sort(Comparator.comparing((Card c) -> byNumber ? c.numbersText() : c.userName, String.CASE_INSENSITIVE_ORDER));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < found.size() && i < max; i++) {
			Card c = found.get(i);
			rows.add(Reply.row("PKDATA", c.id, "USERNAME", c.userName, "CARDNUMBER", c.numbersText(), "CARDSTATE", c.state));
		}
		return Reply.rows(rows);
	}

	/**
	 * The Card document: its children carry xmlns="" and are always written with both tags,
	 * because the app edits this text when it saves the card. One CardAccessLevel per site the
	 * card has a level on, in site order, each with its CardSecondaryAccessLevels group.
	 */
	String cardXml(Card c) {
		StringBuilder b = new StringBuilder();
		b.append(Reply.field("UserName", c.userName));
		b.append(Reply.field("CardState", c.state));
		b.append(Reply.field("CardStateAsString", c.state));
		b.append(Reply.field("CardType", c.cardType));
		b.append(Reply.field("Badging", c.badge));
		for (int n = 0; n < 5; n++) {
			CardNumber num = n < c.numbers.size() ? c.numbers.get(n) : new CardNumber("");
			b.append(Reply.field("CardNumber" + (n + 1), num.number));
			b.append(Reply.field("EndDate" + (n + 1), num.endDate));
			b.append(Reply.field("UsingEndDate" + (n + 1), Reply.bool(num.usingEndDate)));
			b.append(Reply.field("CardState" + (n + 1), num.state));
		}
		b.append(Reply.field("CardNumber", c.numbers.isEmpty() ? "" : c.numbers.get(0).number));
		b.append(Reply.field("CardNumbers", c.numbersText()));
		b.append("<CardAccessLevels xmlns=\"\">");
		for (State.Site site : state.sites.values()) {
			CardAccess a = c.access.get(site.id);
			if (a == null) {
				continue;
			}
			b.append("<CardAccessLevel>").append(Reply.el("GatewaySiteID", site.id)).append(Reply.el("AccessLevelID", a.accessLevelId));
			if (a.secondary.isEmpty()) {
				b.append("<CardSecondaryAccessLevels/>");
			} else {
				b.append("<CardSecondaryAccessLevels>");
				for (SecondaryLevel s : a.secondary) {
					b.append("<CardSecondaryAccessLevel>").append(Reply.el("GatewaySiteID", s.siteId));
					b.append(Reply.el("AccessLevelID", s.accessLevelId)).append(Reply.el("UseEndDate", s.useEndDate));
					b.append(Reply.el("EndDate", s.endDate)).append(Reply.el("ID", s.id)).append(Reply.el("State", "Unchanged"));
					b.append("</CardSecondaryAccessLevel>");
				}
				b.append("</CardSecondaryAccessLevels>");
			}
			b.append(Reply.el("Session", "Kantech.SmartLinkSDK.OperatorSession")).append(Reply.el("ID", a.id));
			b.append(Reply.el("State", "Unchanged")).append("</CardAccessLevel>");
		}
		b.append("</CardAccessLevels>");
		b.append(Reply.field("StartDate", c.startDate));
		b.append(Reply.field("EndDate", c.endDate));
		b.append(Reply.field("UsingEndDate", Reply.bool(c.usingEndDate)));
		b.append(Reply.field("WaitForKeypad", Reply.bool(c.waitForKeypad)));
		b.append(Reply.field("Nip", c.pin));
		for (int i = 0; i < 10; i++) {
			b.append(Reply.field("CardInfo" + (i + 1), c.info[i]));
		}
		b.append(Reply.field("ModificationCount", String.valueOf(c.modificationCount)));
		b.append(Reply.field("Session", "Kantech.SmartLinkSDK.OperatorSession"));
		b.append(Reply.field("ID", c.id));
		b.append(Reply.field("State", "Unchanged"));
		return b.toString();
	}

	/**
	 * POST Cards/{id}?sdKey=K with a Card document; id 0 adds a card. Fields the body leaves out
	 * keep their saved values. The numbers are the list in CardNumbers (or the CardNumber1..5
	 * slots), each taking the end date and state of the slot that holds it. Answers the id.
	 */
	private Reply save(Request r, String id) throws Reply.Fail {
		boolean isNew = id.equals("0");
		Session session = r.sessionWithRight(isNew ? "NEW" : "SAVE");
		Card old = isNew ? new Card("0", "") : known(id);
		Element root = Reply.parse(r.body, "Card");
		Card c = new Card(isNew ? state.newId(state.cards) : id, Reply.text(root, "UserName", old.userName));
		if (c.userName.isEmpty()) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
		c.state = cardState(Reply.text(root, "CardState", old.state));
		c.cardType = reference(Reply.text(root, "CardType", old.cardType), state.cardTypes);
		c.badge = reference(Reply.text(root, "Badging", old.badge), state.badgeLayouts);
		numbers(root, old, c);
		c.startDate = date(Reply.text(root, "StartDate", old.startDate));
		c.endDate = date(Reply.text(root, "EndDate", old.endDate));
		c.usingEndDate = "True".equalsIgnoreCase(Reply.text(root, "UsingEndDate", Reply.bool(old.usingEndDate)));
		if (c.usingEndDate && !parse(c.endDate).isAfter(parse(c.startDate))) {
			throw new Reply.Fail(Reply.INVALID_DATE);
		}
		c.waitForKeypad = "True".equalsIgnoreCase(Reply.text(root, "WaitForKeypad", Reply.bool(old.waitForKeypad)));
		c.pin = Reply.text(root, "Nip", old.pin);
		if (!c.pin.matches("\\d{0,6}")) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
		for (int i = 0; i < 10; i++) {
			c.info[i] = Reply.text(root, "CardInfo" + (i + 1), old.info[i]);
		}
		Element levels = Reply.child(root, "CardAccessLevels");
		if (levels == null) {
			c.access.putAll(old.access);
		} else {
			access(levels, old, c);
		}
		c.photo = old.photo;
		c.modificationCount = old.modificationCount + 1;
		state.cards.put(c.id, c);
		state.addEvent("6", isNew ? "Card added" : "Card modified", c.userName, session.user.name, c.numbersText(), "");
		return Reply.number(c.id);
	}

	private String reference(String id, Map<String, Named> map) throws Reply.Fail {
		if (id.isEmpty() || id.equals("0")) {
			return "0";
		}
		if (!map.containsKey(id)) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		return id;
	}

	private static String cardState(String s) throws Reply.Fail {
		if (s.equalsIgnoreCase("StolenLost")) {
			return "Stolen\\Lost";
		}
		for (String known : CARD_STATES) {
			if (known.equalsIgnoreCase(s)) {
				return known;
			}
		}
		throw new Reply.Fail(Reply.INVALID_DATA);
	}

	private void numbers(Element root, Card old, Card c) throws Reply.Fail {
		Map<String, Element[]> slots = new LinkedHashMap<String, Element[]>();
		List<String> slotNumbers = new ArrayList<String>();
		for (int n = 1; n <= 5; n++) {
			String num = Reply.text(root, "CardNumber" + n);
			if (num != null && !num.isEmpty()) {
				slotNumbers.add(num);
				slots.putIfAbsent(num, new Element[] { Reply.child(root, "EndDate" + n), Reply.child(root, "UsingEndDate" + n),
						Reply.child(root, "CardState" + n) });
			}
		}
		String csv = Reply.text(root, "CardNumbers");
		if (csv == null) {
			if (slotNumbers.isEmpty() && Reply.text(root, "CardNumber") == null) {
				c.numbers.addAll(old.numbers);
				return;
			}
			csv = slotNumbers.isEmpty() ? Reply.text(root, "CardNumber") : String.join(",", slotNumbers);
		}
		for (String part : csv.split(",")) {
			String num = part.trim();
			if (num.isEmpty()) {
				continue;
			}
			if (!num.matches(NUMBER_FORMAT)) {
				throw new Reply.Fail(Reply.CARDNUMBER_UNKNOWN_FORMAT);
			}
			for (CardNumber other : c.numbers) {
				if (other.number.equalsIgnoreCase(num)) {
					throw new Reply.Fail(Reply.CARD_EXISTS);
				}
			}
			for (Card other : state.cards.values()) {
				for (CardNumber n : other.numbers) {
					if (!other.id.equals(c.id) && n.number.equalsIgnoreCase(num)) {
						throw new Reply.Fail(Reply.CARD_EXISTS);
					}
				}
			}
			CardNumber number = new CardNumber(num);
			for (CardNumber before : old.numbers) {
				if (before.number.equalsIgnoreCase(num)) {
					number.endDate = before.endDate;
					number.usingEndDate = before.usingEndDate;
					number.state = before.state;
				}
			}
			Element[] slot = slots.get(num);
			if (slot != null) {
				if (slot[0] != null) {
					number.endDate = date(slot[0].getTextContent().trim());
				}
				if (slot[1] != null) {
					number.usingEndDate = "True".equalsIgnoreCase(slot[1].getTextContent().trim());
				}
				if (slot[2] != null) {
					String st = slot[2].getTextContent().trim();
					number.state = st.equalsIgnoreCase("Stolen\\Lost") || st.equalsIgnoreCase("StolenLost") ? "Stolen\\Lost" : "Valid";
				}
			}
			c.numbers.add(number);
		}
		if (c.numbers.size() > 5) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
	}

	/**
	 * One level per site, which must be a level of that site. The secondary levels in a level's
	 * CardSecondaryAccessLevels belong to that level: they must name its site, a "19" site.
	 */
	private void access(Element levels, Card old, Card c) throws Reply.Fail {
		Map<String, CardAccess> bySite = new LinkedHashMap<String, CardAccess>();
		List<Element> secondary = new ArrayList<Element>();
		List<String> owners = new ArrayList<String>();
		for (Element e : Reply.children(levels, "CardAccessLevel")) {
			String siteId = Reply.text(e, "GatewaySiteID", "");
			AccessLevel level = state.accessLevel(Reply.text(e, "AccessLevelID"));
			if (state.site(siteId) == null || level == null || !level.siteId.equals(siteId)) {
				throw new Reply.Fail(Reply.INVALID_ID);
			}
			CardAccess before = old.access.get(siteId);
			bySite.put(siteId, new CardAccess(before != null ? before.id : state.newSubId(), level.id));
			for (Element group : Reply.children(e, "CardSecondaryAccessLevels")) {
				for (Element s : Reply.children(group, "CardSecondaryAccessLevel")) {
					secondary.add(s);
					owners.add(siteId);
				}
			}
		}
		for (int i = 0; i < secondary.size(); i++) {
			Element e = secondary.get(i);
			String siteId = Reply.text(e, "GatewaySiteID", "");
			State.Site site = state.site(siteId);
			AccessLevel level = state.accessLevel(Reply.text(e, "AccessLevelID"));
			if (!siteId.equals(owners.get(i)) || site == null || !"19".equals(site.object) || level == null
					|| !level.siteId.equals(siteId)) {
				throw new Reply.Fail(Reply.INVALID_ID);
			}
			CardAccess target = bySite.get(siteId);
			if (target == null || level.id.equals(target.accessLevelId) || contains(target.secondary, level.id)) {
				continue;
			}
			String postedId = Reply.text(e, "ID", "");
			CardAccess before = old.access.get(siteId);
			String sid = before != null && containsId(before.secondary, postedId) ? postedId : state.newSubId();
			SecondaryLevel s = new SecondaryLevel(sid, siteId, level.id);
			s.useEndDate = Reply.text(e, "UseEndDate", "0");
			s.endDate = Reply.text(e, "EndDate", s.endDate);
			target.secondary.add(s);
		}
		for (String siteId : state.sites.keySet()) {
			if (bySite.containsKey(siteId)) {
				c.access.put(siteId, bySite.get(siteId));
			}
		}
	}

	private static boolean contains(List<SecondaryLevel> list, String levelId) {
		for (SecondaryLevel s : list) {
			if (s.accessLevelId.equals(levelId)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsId(List<SecondaryLevel> list, String id) {
		for (SecondaryLevel s : list) {
			if (s.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * POST CardPictures/{id}?sdKey=K&length=N with the image bytes as the body; length, when sent,
	 * must be the body's size.
	 */
	private Reply postPhoto(Request r) throws Reply.Fail {
		Session s = r.session();
		if (!s.user.hasRight("SAVE") && !s.user.hasRight("NEW")) {
			throw new Reply.Fail(Reply.SECURITY_RESTRICTED);
		}
		Card c = known(r.part(1));
		String length = r.param("length");
		if (r.body.length == 0 || (length != null && !length.trim().equals(String.valueOf(r.body.length)))) {
			throw new Reply.Fail(Reply.INVALID_DATA);
		}
		c.photo = r.body;
		return Reply.ok();
	}

	/**
	 * A date as the app sends it (M/D/YYYY or MM/DD/YYYY, then optionally h:mm:ss AM|PM) in the
	 * server's form M/D/YYYY h:mm:ss AM.
	 */
	static String date(String text) throws Reply.Fail {
		return State.formatDate(parse(text));
	}

	static LocalDateTime parse(String text) throws Reply.Fail {
		try {
			String[] parts = text.trim().split("\\s+");
			String[] d = parts[0].split("/");
			if (d.length != 3 || parts.length == 2 || parts.length > 3) {
				throw new Reply.Fail(Reply.INVALID_DATE);
			}
			LocalDateTime t = LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[0]), Integer.parseInt(d[1])).atStartOfDay();
			if (parts.length == 3) {
				String[] h = parts[1].split(":");
				int hour = Integer.parseInt(h[0]);
				boolean pm = parts[2].equalsIgnoreCase("PM");
				if (h.length != 3 || hour < 1 || hour > 12 || (!pm && !parts[2].equalsIgnoreCase("AM"))) {
					throw new Reply.Fail(Reply.INVALID_DATE);
				}
				t = t.withHour(hour % 12 + (pm ? 12 : 0)).withMinute(Integer.parseInt(h[1])).withSecond(Integer.parseInt(h[2]));
			}
			return t;
		} catch (RuntimeException e) {
			throw new Reply.Fail(Reply.INVALID_DATE);
		}
	}
}
