// Replacement backend (stand-in) for the app's server: places, check-in, pings and friends' frequent places.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.PacketHandler.Call;

class PlaceHandlers {

	/** Nearby places lie within this distance; searches without a "where" within ten times it. */
	static final double NEARBY_METERS = 5000;
	/** A check-in counts as "here now" this long. */
	static final long HERE_NOW_MILLIS = 3 * 60 * 60 * 1000L;
	static final int MAX_POPULAR = 5, MAX_PLACES = 30, MAX_FREQUENT = 10;

	static void register() {
		PacketEndpoint.register(14052, PlaceHandlers::places);
		PacketEndpoint.register(14054, PlaceHandlers::placesById);
		PacketEndpoint.register(14067, PlaceHandlers::addPlace);
		PacketEndpoint.register(6009, PlaceHandlers::checkIn);
		PacketEndpoint.register(2038, PlaceHandlers::frequentPlaces);
		PacketEndpoint.register(2025, PlaceHandlers::pings);
	}

	/** Stores the places of the seed file (system property backend.places, default stubs/backend/places.txt). */
	static void loadSeed(State state) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("backend.places", "stubs/backend/places.txt")),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("no places seed", e);
		}
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			// A seed place's id comes from its name, so it is the same in every run.
			State.Place p = new State.Place(PacketEndpoint.md5(f[1].getBytes(StandardCharsets.UTF_8)));
			state.places.put(State.key(p.id), p);
			p.name = f[1];
			p.category = Byte.parseByte(f[0]);
			p.lat = (int) Math.round(Double.parseDouble(f[6]) * 1e5);
			p.lon = (int) Math.round(Double.parseDouble(f[7]) * 1e5);
			p.street = f[2];
			p.city = f[3];
			p.state = "CA";
			p.zip = f[4];
			p.phone = f[5];
			if (!f[8].isEmpty()) {
				State.PlaceDeal deal = new State.PlaceDeal();
				deal.description = f[8];
				deal.checkinRequired = "y".equals(f[9]);
				deal.url = "http://vendor.example/deals/" + State.key(p.id);
				p.deals.add(deal);
				p.dealTitle = f[8];
			}
		}
	}

	/** Meters between two points in 1e-5 degrees. */
	static double meters(int lat1, int lon1, int lat2, int lon2) {
		double la1 = Math.toRadians(lat1 / 1e5), la2 = Math.toRadians(lat2 / 1e5);
		double dLat = la2 - la1, dLon = Math.toRadians((lon2 - lon1) / 1e5);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Whether the user may see the place: public ones, and the private ones the user made. */
	static boolean visible(State.Place p, State.User viewer) {
		return p.isPublic || p.creator == viewer;
	}

	static boolean contains(String text, String part) {
		return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
	}

	/**
	 * R2PlacesPacket: int lat, int lon, UTF where, UTF what -> Popular, Nearby (short n + n
	 * R2PlaceItem each), Suggested locations (short n + n x UTF title, int lat, int lon), Private.
	 * An empty what asks for the places near the coordinate; otherwise what is matched against
	 * names and categories, and where (when given) against streets, cities and zip codes.
	 */
	static void places(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int lat = in.readInt(), lon = in.readInt();
		String where = in.readUTF().trim(), what = in.readUTF().trim();

		List<State.Place> found = new ArrayList<State.Place>();
		for (State.Place p : c.state.places.values()) {
			if (!visible(p, c.user)) {
				continue;
			}
			if (what.isEmpty()) {
				if (meters(lat, lon, p.lat, p.lon) <= NEARBY_METERS) {
					found.add(p);
				}
			} else if ((contains(p.name, what) || contains(categoryName(p.category), what))
					&& (where.isEmpty() ? meters(lat, lon, p.lat, p.lon) <= 10 * NEARBY_METERS
							: contains(p.street + " " + p.city + " " + p.zip, where))) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> meters(lat, lon, p.lat, p.lon)));

		List<State.Place> popular = new ArrayList<State.Place>();
		if (what.isEmpty()) {
			for (State.Place p : found) {
				if (p.isPublic && !p.checkins.isEmpty()) {
					popular.add(p);
				}
			}
			popular.sort(Comparator.comparingInt((State.Place p) -> -p.checkins.size()));
			popular = new ArrayList<State.Place>(popular.subList(0, Math.min(MAX_POPULAR, popular.size())));
		}
		List<State.Place> nearby = new ArrayList<State.Place>(), mine = new ArrayList<State.Place>();
		for (State.Place p : found) {
			if (!p.isPublic) {
				mine.add(p);
			} else if (!popular.contains(p) && nearby.size() < MAX_PLACES) {
				nearby.add(p);
			}
		}
		writePlaces(c, out, popular);
		writePlaces(c, out, nearby);

		// Suggested locations: the cities of the stored places (matching where, if given), each at
		// the middle of its places.
		Map<String, int[]> cities = new LinkedHashMap<String, int[]>();
		for (State.Place p : c.state.places.values()) {
			String city = p.city + ", " + p.state;
			if (visible(p, c.user) && !p.city.isEmpty() && (where.isEmpty() ? meters(lat, lon, p.lat, p.lon) <= 10 * NEARBY_METERS : contains(city, where))) {
				int[] sum = cities.computeIfAbsent(city, k -> new int[3]);
				sum[0] += p.lat;
				sum[1] += p.lon;
				sum[2]++;
			}
		}
		out.writeShort(cities.size());
		for (Map.Entry<String, int[]> city : cities.entrySet()) {
			int[] sum = city.getValue();
			out.writeUTF(city.getKey());
			out.writeInt(sum[0] / sum[2]);
			out.writeInt(sum[1] / sum[2]);
		}
		writePlaces(c, out, mine);
	}

	/** R2PlacesByIdPacket: short n + n Guid, short m + m long (Facebook ids) -> the places found. */
	static void placesById(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<State.Place> found = new ArrayList<State.Place>();
		for (int i = in.readShort(); i > 0; i--) {
			State.Place p = c.state.place(PacketEndpoint.readId(in));
			if (p != null && visible(p, c.user)) {
				found.add(p);
			}
		}
		writePlaces(c, out, found);
	}

	/**
	 * AddUserGeneratedPlacePacket: UTF name, street, city, state, zip, country, phone, boolean
	 * isPublic, byte category, int lat, int lon, int uncertainty -> byte code (0 created, 1
	 * invalid, 2 duplicate), UTF substitute text, then the place (new or duplicate) for 0 and 2.
	 * A place with the same name within 200 m, visible to the user, is a duplicate.
	 */
	static void addPlace(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String name = in.readUTF().trim();
		String street = in.readUTF().trim(), city = in.readUTF().trim(), state = in.readUTF().trim(), zip = in.readUTF().trim();
		in.readUTF(); // country
		String phone = in.readUTF().trim();
		boolean isPublic = in.readBoolean();
		byte category = in.readByte();
		int lat = in.readInt(), lon = in.readInt();
		in.readInt(); // uncertainty

		if (name.isEmpty() || (lat == 0 && lon == 0)) {
			out.writeByte(1);
			out.writeUTF("");
			return;
		}
		for (State.Place p : c.state.places.values()) {
			if (visible(p, c.user) && p.name.equalsIgnoreCase(name) && meters(lat, lon, p.lat, p.lon) <= 200) {
				out.writeByte(2);
				out.writeUTF("");
				writePlace(c, out, p);
				return;
			}
		}
		State.Place p = c.state.addPlace(name, category, lat, lon);
		p.street = street;
		p.city = city;
		p.state = state;
		p.zip = zip;
		p.phone = phone;
		p.isPublic = isPublic;
		p.creator = c.user;
		out.writeByte(0);
		out.writeUTF("");
		writePlace(c, out, p);
	}

	/**
	 * CheckInWithTipPacket: QC location, UTF location text, byte location type, UTF text, Guid
	 * place, QC place, Guid event, QC event, byte has image [short rotation, int length, JPEG],
	 * booleans to Facebook, to Twitter, publish location, as tip -> Guid journal id, UTF life-stat
	 * title, UTF life-stat description. Stores a journal entry, the user's last check-in, and the
	 * check-in at the place; one marked for Facebook goes to the user's Facebook check-ins.
	 */
	static void checkIn(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.JournalEntry e = new State.JournalEntry();
		e.author = c.user;
		e.lat = in.readInt();
		e.lon = in.readInt();
		e.uncertainty = in.readInt();
		e.locationLabel = in.readUTF();
		e.locationType = in.readByte();
		e.text = in.readUTF();
		e.poiId = PacketEndpoint.readId(in);
		int poiLat = in.readInt(), poiLon = in.readInt();
		in.readInt();
		PacketEndpoint.readId(in); // event
		in.skipBytes(12); // event coordinate
		if (in.readByte() == 1) {
			in.readShort(); // rotation
			byte[] jpeg = new byte[in.readInt()];
			in.readFully(jpeg);
			e.pictureId = c.state.storePicture(jpeg);
		}
		boolean toFacebook = in.readBoolean(), toTwitter = in.readBoolean();

		State.Place place = null;
		if (!Arrays.equals(e.poiId, new byte[16])) {
			place = c.state.place(e.poiId);
			if (place == null || !visible(place, c.user)) {
				throw new PacketHandler.Failure(-1, "Unknown place");
			}
			e.locationLabel = place.name;
			e.lat = poiLat;
			e.lon = poiLon;
			place.checkins.add(e);
		}
		c.state.journal.add(e);

		int count = 0, here = 0;
		for (State.JournalEntry j : c.state.journal) {
			if (j.author == c.user && !Arrays.equals(j.poiId, new byte[16])) {
				count++;
				here += Arrays.equals(j.poiId, e.poiId) ? 1 : 0;
			}
		}
		State.Checkin last = new State.Checkin();
		last.text = e.text;
		last.locationLabel = e.locationLabel;
		last.poiId = e.poiId;
		last.pictureId = e.pictureId;
		last.timestamp = e.timestamp;
		last.lat = e.lat;
		last.lon = e.lon;
		last.uncertainty = e.uncertainty;
		last.count = count;
		c.user.lastCheckin = last;
		if (toFacebook) {
			Map<String, Object> location = Map.of("latitude", e.lat / 1e5, "longitude", e.lon / 1e5);
			e.facebookCheckinId = FacebookHandlers.postFor(c.user, "checkins", Map.of("message", e.text,
					"place", Map.of("id", State.key(e.poiId), "name", e.locationLabel, "location", location)), e.timestamp);
		}

		out.write(e.id);
		if (place == null) {
			out.writeUTF("Shared");
			out.writeUTF("You have checked in " + count + (count == 1 ? " time" : " times") + " so far"
					+ (toFacebook || toTwitter ? "; shared with " + (toFacebook ? toTwitter ? "Facebook and Twitter" : "Facebook" : "Twitter") : ""));
		} else {
			out.writeUTF("Check-in #" + count);
			out.writeUTF("Your visit #" + here + " to " + place.name + ", check-in #" + count + " in all");
		}
	}

	/**
	 * GetFriendsFrequentlyVisitedPlacesPacket: short n + n Guid, QC -> short n containers: Guid
	 * friend, short k, k x (UTF name, UTF address, Guid place, byte category, long last time, Guid
	 * user, QC, long count). Only the caller and the caller's friends who share with the caller get
	 * a container, and only when they have checked in somewhere; most visited places first.
	 */
	static void frequentPlaces(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<State.User> asked = new ArrayList<State.User>();
		for (int i = in.readShort(); i > 0; i--) {
			State.User u = c.state.user(PacketEndpoint.readId(in));
			if (u != null && (u == c.user || c.user.friends.contains(State.key(u.id))) && FriendHandlers.sharesWith(u, c.user)) {
				asked.add(u);
			}
		}
		List<State.User> withPlaces = new ArrayList<State.User>();
		List<List<State.Place>> placesOf = new ArrayList<List<State.Place>>();
		for (State.User u : asked) {
			List<State.Place> visited = new ArrayList<State.Place>();
			for (State.Place p : c.state.places.values()) {
				if (visible(p, c.user) && count(p, u) > 0) {
					visited.add(p);
				}
			}
			if (!visited.isEmpty()) {
				visited.sort(Comparator.comparingInt((State.Place p) -> -count(p, u)).thenComparingLong(p -> -lastTime(p, u)));
				withPlaces.add(u);
				placesOf.add(visited.subList(0, Math.min(MAX_FREQUENT, visited.size())));
			}
		}
		out.writeShort(withPlaces.size());
		for (int i = 0; i < withPlaces.size(); i++) {
			State.User u = withPlaces.get(i);
			out.write(u.id);
			out.writeShort(placesOf.get(i).size());
			for (State.Place p : placesOf.get(i)) {
				out.writeUTF(p.name);
				out.writeUTF(p.street + (p.city.isEmpty() ? "" : ", " + p.city));
				out.write(p.id);
				out.writeByte(p.category);
				out.writeLong(lastTime(p, u));
				out.write(u.id);
				out.writeInt(p.lat);
				out.writeInt(p.lon);
				out.writeInt(0);
				out.writeLong(count(p, u));
			}
		}
	}

	/**
	 * PingsPacket: short n + n Guid, QC, UTF message -> short n x (Guid friend, byte status 0 ok,
	 * UTF error). Each friend pinged gets a ping notification; an unknown id, someone who is not a
	 * friend, or a friend who blocked the caller (or whom the caller blocked) gets status 1.
	 */
	static void pings(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<byte[]> ids = new ArrayList<byte[]>();
		for (int i = in.readShort(); i > 0; i--) {
			ids.add(PacketEndpoint.readId(in));
		}
		int lat = in.readInt(), lon = in.readInt();
		in.readInt();
		String message = in.readUTF();
		out.writeShort(ids.size());
		for (byte[] id : ids) {
			State.User friend = c.state.user(id);
			String error = "";
			if (friend == null || !c.user.friends.contains(State.key(id))) {
				error = "Not a friend";
			} else if (blocked(friend, c.user) || blocked(c.user, friend)) {
				error = "Blocked";
			} else {
				c.state.pushNotification(friend, State.Notification.ping(c.user, message, lat, lon));
			}
			out.write(id);
			out.writeByte(error.isEmpty() ? 0 : 1);
			out.writeUTF(error);
		}
	}

	static boolean blocked(State.User owner, State.User other) {
		for (byte[] id : owner.blockedFriends) {
			if (Arrays.equals(id, other.id)) {
				return true;
			}
		}
		return false;
	}

	static int count(State.Place p, State.User u) {
		int n = 0;
		for (State.JournalEntry e : p.checkins) {
			n += e.author == u ? 1 : 0;
		}
		return n;
	}

	static long lastTime(State.Place p, State.User u) {
		long last = 0;
		for (State.JournalEntry e : p.checkins) {
			last = e.author == u ? Math.max(last, e.timestamp) : last;
		}
		return last;
	}

	static void writePlaces(Call c, DataOutputStream out, List<State.Place> places) throws IOException {
		out.writeShort(places.size());
		for (State.Place p : places) {
			writePlace(c, out, p);
		}
	}

	/** A place as R2PlaceItem.readFromStream reads it, with its activity as the caller sees it. */
	static void writePlace(Call c, DataOutputStream out, State.Place p) throws IOException {
		out.write(p.id);
		out.writeUTF(p.street);
		out.writeUTF(p.city);
		out.writeUTF(p.state);
		out.writeUTF(p.zip);
		out.writeInt(p.lat);
		out.writeInt(p.lon);
		out.writeUTF(p.phone);
		out.writeUTF(p.name);
		out.writeByte(p.category);
		out.writeUTF(""); // thumbnail
		out.writeUTF(p.website);
		out.writeByte(1);
		writeActivity(c, out, p);
		out.writeUTF(p.dealTitle);
		out.writeUTF(""); // category deal icon
		out.writeUTF(""); // deal icon
		out.writeBoolean(false);
		out.writeShort(p.deals.size());
		for (State.PlaceDeal d : p.deals) {
			out.writeUTF(d.description);
			out.writeUTF(d.url);
			out.writeUTF(d.iconUrl);
			out.writeInt(d.priority);
			out.writeBoolean(d.checkinRequired);
		}
		out.writeByte(0); // no Facebook place id
	}

	/**
	 * R1PlaceActivity: friends here now (whose last check-in is here, within HERE_NOW_MILLIS),
	 * friends who have been here (count, last time), the caller's own check-ins here (journal ids,
	 * newest first), people here now, and check-ins here in all. Friends who hide their location
	 * from the caller are left out.
	 */
	static void writeActivity(Call c, DataOutputStream out, State.Place p) throws IOException {
		long now = System.currentTimeMillis();
		List<byte[]> hereNow = new ArrayList<byte[]>();
		List<State.User> beenHere = new ArrayList<State.User>();
		List<byte[]> mine = new ArrayList<byte[]>();
		int peopleHere = 0;
		for (State.User u : c.state.users.values()) {
			boolean isHere = u.lastCheckin != null && Arrays.equals(u.lastCheckin.poiId, p.id) && now - u.lastCheckin.timestamp < HERE_NOW_MILLIS;
			peopleHere += isHere ? 1 : 0;
			if (u != c.user && c.user.friends.contains(State.key(u.id)) && FriendHandlers.sharesWith(u, c.user)) {
				if (isHere) {
					hereNow.add(u.id);
				}
				if (count(p, u) > 0) {
					beenHere.add(u);
				}
			}
		}
		for (int i = p.checkins.size() - 1; i >= 0; i--) {
			if (p.checkins.get(i).author == c.user) {
				mine.add(p.checkins.get(i).id);
			}
		}
		PacketEndpoint.writeIds(out, hereNow);
		out.writeShort(beenHere.size());
		for (State.User u : beenHere) {
			out.write(u.id);
			out.writeInt(count(p, u));
			out.writeLong(lastTime(p, u));
		}
		PacketEndpoint.writeIds(out, mine);
		out.writeByte(1);
		out.writeInt(peopleHere);
		out.writeByte(1);
		out.writeInt(p.checkins.size());
	}

	/** The category words that a search matches (as the app shows them). */
	static String categoryName(byte category) {
		String[] names = { "", "Restaurant", "Bar", "Cafe", "Fast Food", "Music", "Arts", "Shopping", "School", "Fitness",
				"Fuel", "Transportation", "Museum", "Park", "Business", "Healthcare", "Community", "Galleries", "Grocery Store",
				"Hotel", "Nightclub", "Outdoors", "Residence", "Salon", "Spa", "Sports", "Movie" };
		return category >= 0 && category < names.length ? names[category] : "";
	}
}
