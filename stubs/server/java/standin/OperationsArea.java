/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.State.Component;
import standin.State.Door;
import standin.State.Elevator;
import standin.State.Input;
import standin.State.Lockable;
import standin.State.Relay;
import standin.State.Session;

/**
 * Sites and their doors, elevators, floor groups, inputs and relays: the lists, a door's name,
 * GetListOwner, ComponentsStates and the PUT commands that change the states it reports.
 */
class OperationsArea implements StandInServer.Area {

	private final State state;

	OperationsArea(State state) {
		this.state = state;
	}

	@Override
	public Reply handle(Request r) throws Reply.Fail {
		if (r.is("GET", "Sites")) {
			r.session();
			StringBuilder b = new StringBuilder();
			for (State.Site s : state.sites.values()) {
				b.append(Reply.light("Site", s.id, s.name, null, s.object));
			}
			return Reply.xml("ArrayOfLightComponentOfSite", b.toString());
		}
		if (r.method.equals("GET") && (r.parts.length == 1 || (r.parts.length == 3 && r.part(0).equalsIgnoreCase("Sites")))) {
			String kind = r.part(r.parts.length - 1);
			Map<String, ? extends Component> map = components(kind);
			if (map != null) {
				r.session();
				String siteId = null;
				if (r.parts.length == 3) {
					siteId = site(r.part(1));
				}
				return list(kind, state.onSite(map, siteId));
			}
		}
		if (r.is("GET", "Doors", "*")) {
			r.session();
			Door d = state.door(r.part(1));
			if (d == null) {
				throw new Reply.Fail(Reply.INVALID_ID);
			}
			return Reply.xml("Door", Reply.field("GatewaySiteID", d.siteId) + Reply.field("PrimaryName", d.name)
					+ Reply.field("SecondaryName", d.secondName) + Reply.field("ID", d.id));
		}
		if (r.is("GET", "GetListOwner")) {
			r.session();
			String siteId = site(r.param("ownerID"));
			if (!"DOOR".equalsIgnoreCase(r.param("ComponentType"))) {
				throw new Reply.Fail(Reply.INVALID_DATA);
			}
			List<String> rows = new ArrayList<String>();
			for (Door d : state.onSite(state.doors, siteId)) {
				rows.add(Reply.row("PKDATA", d.id, "DESCRIPTION", d.name));
			}
			return Reply.rows(rows);
		}
		if (r.is("GET", "ComponentsStates")) {
			r.session();
			return Reply.rows(List.of(stateRow(r.param("ids"))));
		}
		if (r.method.equals("PUT") && r.parts.length == 1) {
			return command(r, r.part(0).toLowerCase());
		}
		return null;
	}

	/** The map of a list path (Doors, Elevators, FloorGroups, Inputs, Relays), or null. */
	private Map<String, ? extends Component> components(String kind) {
		switch (kind.toLowerCase()) {
		case "doors":
			return state.doors;
		case "elevators":
			return state.elevators;
		case "floorgroups":
			return state.floorGroups;
		case "inputs":
			return state.inputs;
		case "relays":
			return state.relays;
		default:
			return null;
		}
	}

	/** LightComponentOfDoor, ...OfElevator, ...OfFloorGroup, ...OfInput or ...OfRelay items. */
	private Reply list(String kind, List<? extends Component> list) {
		String name = kind.toLowerCase().startsWith("floor") ? "FloorGroup" : Character.toUpperCase(kind.charAt(0))
				+ kind.substring(1, kind.length() - 1).toLowerCase();
		StringBuilder b = new StringBuilder();
		for (Component c : list) {
			b.append(Reply.light(name, c.id, c.name, null, null));
		}
		return Reply.xml("ArrayOfLightComponentOf" + name, b.toString());
	}

	private String site(String id) throws Reply.Fail {
		if (state.site(id) == null) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		return id;
	}

	/**
	 * The key/Value row ComponentStateXmlHandler reads. A door or elevator gives LOCKSTATE,
	 * OPENSTATE, READERDISABLE and DOOREXIST; an input INPUTEXIST, SUPERVISION and STATE; a relay
	 * RELAYEXIST and STATE. A component whose controller does not answer gives only its EXIST key
	 * with NO.
	 */
	private String stateRow(String id) throws Reply.Fail {
		Component c = state.component(id);
		long now = state.now();
		if (c instanceof Lockable) {
			Lockable l = (Lockable) c;
			if (!l.exists) {
				return Reply.row("DOOREXIST", "NO");
			}
			return Reply.row("LOCKSTATE", l.lockState(now), "OPENSTATE", l.open ? "OPEN" : "CLOSE", "READERDISABLE",
					l.readerEnabled ? "NO" : "YES", "DOOREXIST", "YES");
		} else if (c instanceof Input) {
			Input i = (Input) c;
			if (!i.exists) {
				return Reply.row("INPUTEXIST", "NO");
			}
			return Reply.row("INPUTEXIST", "YES", "SUPERVISION", i.supervision, "STATE", i.stateCode(now));
		} else if (c instanceof Relay) {
			Relay rl = (Relay) c;
			if (!rl.exists) {
				return Reply.row("RELAYEXIST", "NO");
			}
			return Reply.row("RELAYEXIST", "YES", "STATE", rl.active(now) ? "ACTIVATE" : "DEACTIVATE");
		}
		throw new Reply.Fail(Reply.INVALID_ID);
	}

	/**
	 * PUT {command}?sdKey=K&id=ID[&floorGroupID=FG][&delay=S]. The user must be allowed to operate,
	 * the id must name a component of the command's kind whose controller answers, floor-group
	 * commands need a floor group of the elevator's site and timed ones a delay of 1 to 32767
	 * seconds. Each command done adds an event.
	 */
	private Reply command(Request r, String name) throws Reply.Fail {
		if (!name.matches("lockdoor|unlockdoor|onetimeaccess|doorbacktoschedule|temporarilyunlockdoor|enablereader|disablereader"
				+ "|lockelevatorfloor|unlockelevatorfloor|elevatoronetimeaccess|elevatorbacktoschedule"
				+ "|elevatortemporarilyunlockfloors|elevatorenablereader|elevatordisablereader|elevatorenablefloors"
				+ "|elevatordisablefloors|inputnormal|inputcontinuoussupervision|inputnosupervision"
				+ "|inputnosupervisiontemporarily|activaterelay|deactivaterelay|relaybacktoschedule|temporarilyactivaterelay")) {
			return null;
		}
		Session session = r.session();
		if (!session.user.operate) {
			throw new Reply.Fail(Reply.SECURITY_RESTRICTED);
		}
		String id = r.param("id");
		long now = state.now();
		if (name.startsWith("elevator") || name.contains("elevatorfloor")) {
			Elevator e = online(state.elevator(id));
			String text = elevatorCommand(r, name, e, now);
			event(text, e, session);
		} else if (name.startsWith("input")) {
			Input i = online(state.input(id));
			String text;
			if (name.equals("inputnormal")) {
				i.mode = State.SupervisionMode.SCHEDULE;
				i.noSupervisionUntil = 0;
				text = "Input back to normal";
			} else if (name.equals("inputcontinuoussupervision")) {
				i.mode = State.SupervisionMode.CONTINUOUS;
				i.noSupervisionUntil = 0;
				text = "Input continuously supervised";
			} else if (name.equals("inputnosupervision")) {
				i.mode = State.SupervisionMode.NONE;
				i.noSupervisionUntil = 0;
				text = "Input not supervised";
			} else {
				long until = now + delay(r) * 1000L;
				i.mode = State.SupervisionMode.NONE;
				i.noSupervisionUntil = until;
				text = "Input temporarily not supervised";
			}
			event(text, i, session);
		} else if (name.endsWith("relay") || name.startsWith("relay")) {
			Relay rl = online(state.relay(id));
			String text;
			if (name.equals("activaterelay")) {
				rl.mode = State.RelayMode.ACTIVE;
				rl.activeUntil = 0;
				text = "Relay activated";
			} else if (name.equals("deactivaterelay")) {
				rl.mode = State.RelayMode.INACTIVE;
				rl.activeUntil = 0;
				text = "Relay deactivated";
			} else if (name.equals("relaybacktoschedule")) {
				rl.mode = State.RelayMode.SCHEDULE;
				rl.activeUntil = 0;
				text = "Relay back to schedule";
			} else {
				long until = now + delay(r) * 1000L;
				rl.mode = State.RelayMode.ACTIVE;
				rl.activeUntil = until;
				text = "Relay temporarily activated";
			}
			event(text, rl, session);
		} else {
			Door d = online(state.door(id));
			event(doorCommand(r, name, d, now), d, session);
		}
		return Reply.ok();
	}

	private String doorCommand(Request r, String name, Door d, long now) throws Reply.Fail {
		switch (name) {
		case "lockdoor":
			d.lock();
			return "Door locked by operator";
		case "unlockdoor":
			d.unlock(0);
			return "Door unlocked by operator";
		case "onetimeaccess":
			d.pulse(now);
			return "Door one-time access";
		case "doorbacktoschedule":
			d.backToSchedule();
			return "Door back to schedule";
		case "temporarilyunlockdoor":
			d.unlock(now + delay(r) * 1000L);
			return "Door temporarily unlocked";
		case "enablereader":
			d.readerEnabled = true;
			return "Door reader enabled";
		default:
			d.readerEnabled = false;
			return "Door reader disabled";
		}
	}

	private String elevatorCommand(Request r, String name, Elevator e, long now) throws Reply.Fail {
		switch (name) {
		case "lockelevatorfloor":
			e.lock();
			return "Elevator floors locked by operator";
		case "elevatorbacktoschedule":
			e.backToSchedule();
			return "Elevator back to schedule";
		case "elevatorenablereader":
			e.readerEnabled = true;
			return "Elevator reader enabled";
		case "elevatordisablereader":
			e.readerEnabled = false;
			return "Elevator reader disabled";
		default:
			break;
		}
		String group = r.param("floorGroupID");
		State.FloorGroup fg = group == null ? null : state.floorGroups.get(group.trim());
		if (fg == null || !fg.siteId.equals(e.siteId)) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		switch (name) {
		case "unlockelevatorfloor":
			e.unlock(0);
			e.floorGroup = fg.id;
			return "Elevator floors unlocked by operator";
		case "elevatoronetimeaccess":
			e.pulse(now);
			e.floorGroup = fg.id;
			return "Elevator one-time access";
		case "elevatortemporarilyunlockfloors":
			e.unlock(now + delay(r) * 1000L);
			e.floorGroup = fg.id;
			return "Elevator floors temporarily unlocked";
		case "elevatorenablefloors":
			e.disabledFloorGroups.remove(fg.id);
			return "Elevator floors enabled";
		default:
			e.disabledFloorGroups.add(fg.id);
			return "Elevator floors disabled";
		}
	}

	/** The component, which must exist and answer. */
	private <T extends Component> T online(T c) throws Reply.Fail {
		if (c == null) {
			throw new Reply.Fail(Reply.INVALID_ID);
		}
		if (!c.exists) {
			throw new Reply.Fail(Reply.NOT_CONNECTED);
		}
		return c;
	}

	private int delay(Request r) throws Reply.Fail {
		try {
			int d = Integer.parseInt(r.require("delay", Reply.INVALID_DATA));
			if (d >= 1 && d <= 32767) {
				return d;
			}
		} catch (NumberFormatException e) {
			// falls through to the error
		}
		throw new Reply.Fail(Reply.INVALID_DATA);
	}

	private void event(String text, Component c, Session session) {
		State.Site site = state.site(c.siteId);
		state.addEvent("4", text, c.name, session.user.name, "", site == null ? "" : site.name);
	}
}
