/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.State.AccessLevel;
import standin.State.AccessLevelItem;
import standin.State.Card;
import standin.State.CardAccess;
import standin.State.CardNumber;
import standin.State.Door;
import standin.State.Elevator;
import standin.State.FloorGroup;
import standin.State.Input;
import standin.State.Interval;
import standin.State.Named;
import standin.State.Relay;
import standin.State.Schedule;
import standin.State.SecondaryLevel;
import standin.State.Site;
import standin.State.User;

/**
 * The data a new State starts with: two sites (site 2 has the gateway type "19"), their doors,
 * elevators, floor groups, inputs and relays, schedules, access levels, cards, card types, badge
 * layouts, events, reports and four users.
 */
public class Seed {

	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "admin123";
	/** The user with CardRight None; the space in the name travels as '+'. */
	public static final String GUARD = "night guard";
	public static final String GUARD_PASSWORD = "guard 123";
	public static final String DEMO = "demouser";
	public static final String DEMO_PASSWORD = "DEMO_PASSWORD_PLACEHOLDER";
	/** A user who may read cards but not command anything. */
	public static final String VISITOR = "visitor";
	public static final String VISITOR_PASSWORD = "visitor123";

	static void seed(State s) {
		s.addUser(new User(ADMIN, ADMIN_PASSWORD, "admin@example.com", "Read, New, Save, SaveAs, Delete, Print, Link", true));
		s.addUser(new User(GUARD, GUARD_PASSWORD, "guard@example.com", "None", false));
		s.addUser(new User(DEMO, DEMO_PASSWORD, "demo@example.com", "Read, New, Save, Print", false));
		User visitor = new User(VISITOR, VISITOR_PASSWORD, "visitor@example.com", "Read", false);
		visitor.operate = false;
		s.addUser(visitor);

		String[] labels = { "Department", "Employee number", "Phone", "E-mail", "Vehicle", "License plate", "Title", "Office",
				"Extension", "Notes" };
		System.arraycopy(labels, 0, s.cardInfoLabels, 0, 10);

		s.sites.put("1", new Site("1", "Head office", "18"));
		s.sites.put("2", new Site("2", "Warehouse", "19"));

		door(s, "101", "1", "Main entrance", "Entrée principale").scheduleUnlocked = true;
		door(s, "102", "1", "Server room", "Salle des serveurs");
		door(s, "103", "1", "Back door", "Porte arrière").open = true;
		door(s, "104", "1", "Loading dock", "Quai de chargement").exists = false;
		door(s, "201", "2", "Warehouse gate", "Barrière de l'entrepôt");
		door(s, "202", "2", "Office door", "Porte du bureau").readerEnabled = false;
		door(s, "203", "2", "Cold room", "Chambre froide");

		s.elevators.put("151", new Elevator("151", "1", "Lobby elevator"));
		Elevator freight = new Elevator("251", "2", "Freight elevator");
		freight.scheduleUnlocked = true;
		s.elevators.put("251", freight);
		s.floorGroups.put("161", new FloorGroup("161", "1", "Floors 1-3"));
		s.floorGroups.put("162", new FloorGroup("162", "1", "Floors 4-6"));
		s.floorGroups.put("163", new FloorGroup("163", "1", "Penthouse"));
		s.floorGroups.put("261", new FloorGroup("261", "2", "Ground floor"));
		s.floorGroups.put("262", new FloorGroup("262", "2", "Mezzanine"));

		s.inputs.put("171", new Input("171", "1", "Lobby motion", "EOL", "NORMAL"));
		s.inputs.put("172", new Input("172", "1", "Fire exit contact", "EOL", "ALARM"));
		s.inputs.put("173", new Input("173", "1", "Tamper switch", "NONE", "NORMAL"));
		s.inputs.put("271", new Input("271", "2", "Dock motion", "DOUBLEEOL", "ACTIVATE"));
		Input glass = new Input("272", "2", "Glass break", "EOL", "NORMAL");
		glass.mode = State.SupervisionMode.NONE;
		s.inputs.put("272", glass);

		Relay lights = new Relay("191", "1", "Lobby lights");
		lights.scheduleActive = true;
		s.relays.put("191", lights);
		s.relays.put("192", new Relay("192", "1", "Siren"));
		s.relays.put("291", new Relay("291", "2", "Dock lights"));
		Relay buzzer = new Relay("292", "2", "Gate buzzer");
		buzzer.mode = State.RelayMode.ACTIVE;
		s.relays.put("292", buzzer);

		schedule(s, "1", "1", "Always", "Toujours", 0, 1440, "MTWTFSS", "1234");
		schedule(s, "2", "1", "Business hours", "Heures de bureau", 480, 1080, "MTWTF..", "");
		schedule(s, "3", "1", "Weekend", "Fin de semaine", 540, 780, ".....SS", "");
		schedule(s, "4", "2", "Always", "Toujours", 0, 1440, "MTWTFSS", "1234");
		schedule(s, "5", "2", "Day shift", "Quart de jour", 360, 840, "MTWTFS.", "");
		Schedule night = schedule(s, "6", "2", "Night shift", "Quart de nuit", 1320, 1440, "MTWTF..", "");
		night.intervals.add(interval(0, 360, ".TWTFS.", ""));

		AccessLevel all = level(s, "1", "1", "All doors 24/7", "Toutes les portes 24/7");
		all.allSchedule = "1";
		level(s, "2", "1", "Staff", "Personnel", "101", "2", "0", "103", "2", "0");
		level(s, "3", "1", "IT staff", "Informatique", "101", "1", "0", "102", "1", "0", "103", "2", "0");
		level(s, "4", "2", "Warehouse staff", "Entrepôt", "201", "5", "0", "202", "5", "0");
		level(s, "5", "2", "Night crew", "Équipe de nuit", "201", "6", "0", "203", "6", "0");
		level(s, "6", "2", "Visitors", "Visiteurs", "202", "5", "0");

		s.cardTypes.put("1", new Named("1", "Employee"));
		s.cardTypes.put("2", new Named("2", "Contractor"));
		s.cardTypes.put("3", new Named("3", "Visitor"));
		s.badgeLayouts.put("1", new Named("1", "Standard badge"));
		s.badgeLayouts.put("2", new Named("2", "Visitor badge"));

		Card alice = card(s, "1", "Alice Martin", "Valid", "1/15/2020 12:00:00 AM", "1", "1", "12:34567");
		alice.pin = "1234";
		alice.info[0] = "Engineering";
		alice.info[1] = "E-1001";
		alice.info[2] = "555-0101";
		alice.photo = png(24, 32, 0x2e7d32);
		access(s, alice, "1", "2");
		access(s, alice, "2", "4").secondary.add(new SecondaryLevel(s.newSubId(), "2", "5"));

		Card bob = card(s, "2", "Bob Tremblay", "Valid", "3/1/2021 12:00:00 AM", "2", "1", "12:34568", "12:40001");
		bob.usingEndDate = true;
		bob.endDate = "12/31/2030 12:00:00 AM";
		bob.numbers.get(1).state = "Stolen\\Lost";
		bob.numbers.get(1).usingEndDate = true;
		bob.numbers.get(1).endDate = "6/30/2024 12:00:00 AM";
		bob.info[0] = "Maintenance";
		access(s, bob, "1", "3");

		Card carol = card(s, "3", "Carol Nguyen", "Invalid", "9/5/2019 12:00:00 AM", "1", "0", "12:34569");
		carol.info[0] = "Logistics";
		access(s, carol, "2", "5");

		card(s, "4", "David Roy", "Stolen\\Lost", "2/2/2022 12:00:00 AM", "1", "0", "15:00042").waitForKeypad = true;

		Card eve = card(s, "5", "Eve Gagnon", "Pending", "5/20/2024 12:00:00 AM", "3", "2", "15:00043");
		access(s, eve, "1", "2");

		Card frank = card(s, "6", "Frank Lee", "Valid", "11/11/2018 12:00:00 AM", "1", "1", "15:00044");
		frank.pin = "908172";
		access(s, frank, "1", "1");
		SecondaryLevel second = new SecondaryLevel(s.newSubId(), "2", "6");
		second.useEndDate = "1";
		second.endDate = "12/31/2026";
		access(s, frank, "2", "4").secondary.add(second);

		s.reports.put("1", new Named("1", "Door activity"));
		s.reports.put("2", new Named("2", "Card holder list"));
		s.reports.put("3", new Named("3", "Alarm history"));
		s.reports.put("4", new Named("4", "Operator actions"));

		s.events.add(new State.Event("3", "3/4/2025 7:58:12 AM", "Access granted", "Main entrance", "Alice Martin", "12:34567", "Head office"));
		s.events.add(new State.Event("1", "3/4/2025 8:02:40 AM", "Access denied - card invalid", "Warehouse gate", "Carol Nguyen", "12:34569", "Warehouse"));
		s.events.add(new State.Event("5", "3/4/2025 9:15:03 AM", "Door forced open", "Back door", "", "", "Head office"));
		s.events.add(new State.Event("0", "3/4/2025 9:16:30 AM", "Door closed", "Back door", "", "", "Head office"));
		s.events.add(new State.Event("7", "3/4/2025 11:42:55 AM", "Input in alarm", "Fire exit contact", "", "", "Head office"));
		s.events.add(new State.Event("9", "3/4/2025 12:00:00 PM", "Controller communication failure", "Loading dock", "", "", "Head office"));
		s.events.add(new State.Event("3", "3/4/2025 1:30:21 PM", "Access granted", "Cold room", "Frank Lee", "15:00044", "Warehouse"));
		s.events.add(new State.Event("11", "3/4/2025 5:05:00 PM", "Relay activated by schedule", "Lobby lights", "", "", "Head office"));
	}

	private static Door door(State s, String id, String siteId, String name, String secondName) {
		Door d = new Door(id, siteId, name);
		d.secondName = secondName;
		s.doors.put(id, d);
		return d;
	}

	/** days: seven letters from Monday, '.' for a day off; holidays: the digits 1-4 of the holidays on. */
	private static Interval interval(int start, int end, String days, String holidays) {
		Interval i = new Interval(start, end);
		for (int d = 0; d < 7; d++) {
			i.days[d] = days.charAt(d) != '.';
		}
		for (char h : holidays.toCharArray()) {
			i.holidays[h - '1'] = true;
		}
		return i;
	}

	private static Schedule schedule(State s, String id, String siteId, String name, String secondName, int start, int end,
			String days, String holidays) {
		Schedule sc = new Schedule(id, siteId, name, secondName);
		sc.intervals.add(interval(start, end, days, holidays));
		s.schedules.put(id, sc);
		return sc;
	}

	/** items: door, schedule, floor group, repeated. */
	private static AccessLevel level(State s, String id, String siteId, String name, String secondName, String... items) {
		AccessLevel a = new AccessLevel(id, siteId, name, secondName);
		for (int i = 0; i + 2 < items.length; i += 3) {
			a.items.add(new AccessLevelItem(s.newSubId(), items[i], items[i + 1], items[i + 2]));
		}
		s.accessLevels.put(id, a);
		return a;
	}

	private static Card card(State s, String id, String name, String state, String start, String type, String badge,
			String... numbers) {
		Card c = new Card(id, name);
		c.state = state;
		c.startDate = start;
		c.cardType = type;
		c.badge = badge;
		for (String n : numbers) {
			c.numbers.add(new CardNumber(n));
		}
		s.cards.put(id, c);
		return c;
	}

	private static CardAccess access(State s, Card c, String siteId, String levelId) {
		CardAccess a = new CardAccess(s.newSubId(), levelId);
		c.access.put(siteId, a);
		return a;
	}

	/** A one-colour PNG, so a card has a photo that decodes as an image. */
	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < height; y++) {
				z.write(0);
				for (int x = 0; x < width; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(d, "IHDR", header.toByteArray());
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		d.writeInt(data.length);
		d.write(name);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
