// Replacement backend (stand-in) for the app's server: all of its state, in memory.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the replacement backend knows. Handlers and tests lock the instance while they read
 * or change it. Ids (users, sessions, pictures, messages) are 16 raw bytes, as on the wire; maps
 * key them by their hex form (see {@link #key(byte[])}).
 */
public class State {

	/** One account and its per-user settings. */
	public static class User {
		public final byte[] id;
		public String email;
		/** Digits only, "" when none. */
		public String phone;
		public String password;
		public String firstName;
		public String lastName;
		public long birthdate;
		public boolean suspended;
		public boolean emailVerified;
		public long facebookId;
		public byte[] pictureId = new byte[16];
		/** Keys of the friends' ids. */
		public final List<String> friends = new ArrayList<String>();
		public Location location;
		public Checkin lastCheckin;
		/** GetLocationRefreshPacket modes: 1 manual, 2 foreground, 3 automatic. */
		public byte locationRefresh = 3;
		/** SetLocationSharePacket states: 0 hidden, 1 some, 2 all. */
		public byte locationShare = 2;
		public final List<byte[]> blockedFriends = new ArrayList<byte[]>();
		/** Masks in SetTextAlertPacket order: sms, email, push, push sound. */
		public final int[] textAlerts = new int[4];
		/** Friend key to alert distance in meters. */
		public final Map<String, Integer> friendAlerts = new LinkedHashMap<String, Integer>();
		public boolean facebookLinked;
		public boolean twitterLinked;
		public String pushRegistrationId = "";
		public final List<Notification> notifications = new ArrayList<Notification>();
		/** Password reset requests received for this account. */
		public int passwordResets;

		// Friends area: keys of the users whose friend invitations wait for this user's answer.
		public final List<String> invitedBy = new ArrayList<String>();

		User(byte[] id) {
			this.id = id;
		}
	}

	/** A reported position: 1e-5 degrees, uncertainty in meters. */
	public static class Location {
		public int lat, lon, uncertainty;
		public boolean foreground;
		public long timestamp;
		public String label = "";

		public Location(int lat, int lon, int uncertainty, long timestamp) {
			this.lat = lat;
			this.lon = lon;
			this.uncertainty = uncertainty;
			this.timestamp = timestamp;
		}
	}

	/** A check-in, as the friend detail reply carries it. */
	public static class Checkin {
		public String text = "", locationLabel = "";
		public byte[] poiId = new byte[16], pictureId = new byte[16];
		public long timestamp, count;
		public int lat, lon, uncertainty;
	}

	/**
	 * A pending notification. {@code kind} is its slot in the notification record: FRIENDSHIP,
	 * PING, PONG, JOURNAL, SERVICE_MESSAGE, PLACE, DEAL. Which fields a kind uses is written
	 * beside each factory.
	 */
	public static class Notification {
		public static final int FRIENDSHIP = 0, PING = 1, PONG = 2, JOURNAL = 3, SERVICE_MESSAGE = 4, PLACE = 5, DEAL = 6;

		public final int kind;
		public long timestamp = System.currentTimeMillis();
		public byte[] id = new byte[16], actor = new byte[16], context = new byte[16], contextActor = new byte[16];
		public String firstName = "", lastName = "", title = "", text = "", url = "";
		public int lat, lon;
		public byte subType;
		public long number;
		public final List<byte[]> placeIds = new ArrayList<byte[]>();

		public Notification(int kind) {
			this.kind = kind;
		}

		/** actor = the new friend; subType = friendship type, context = the friend's picture. */
		public static Notification friendship(User friend, byte type) {
			Notification n = new Notification(FRIENDSHIP);
			n.actor = friend.id;
			n.context = friend.pictureId;
			n.firstName = friend.firstName;
			n.lastName = friend.lastName;
			n.subType = type;
			return n;
		}

		/** actor/names = pinger, text = ping text, lat/lon = where. */
		public static Notification ping(User from, String text, int lat, int lon) {
			Notification n = new Notification(PING);
			n.actor = from.id;
			n.firstName = from.firstName;
			n.lastName = from.lastName;
			n.text = text;
			n.lat = lat;
			n.lon = lon;
			return n;
		}

		/** actor = friend who answered, lat/lon = the friend's location. */
		public static Notification pong(User from, int lat, int lon) {
			Notification n = new Notification(PONG);
			n.actor = from.id;
			n.lat = lat;
			n.lon = lon;
			return n;
		}

		/** id = journal id, actor = author, context/contextActor, subType = journal type. */
		public static Notification journal(byte[] journalId, User author, byte[] context, byte[] contextActor, byte type) {
			Notification n = new Notification(JOURNAL);
			n.id = journalId;
			n.actor = author.id;
			n.context = context;
			n.contextActor = contextActor;
			n.subType = type;
			return n;
		}

		/** id = message id, title, url = message link. */
		public static Notification serviceMessage(byte[] messageId, String title, String url) {
			Notification n = new Notification(SERVICE_MESSAGE);
			n.id = messageId;
			n.title = title;
			n.url = url;
			return n;
		}

		/** placeIds = the hot place. */
		public static Notification hotPlace(byte[] placeId) {
			Notification n = new Notification(PLACE);
			n.placeIds.add(placeId);
			return n;
		}

		/** title, placeIds, number = deal id, url = icon url. */
		public static Notification deal(String title, List<byte[]> placeIds, long dealId, String iconUrl) {
			Notification n = new Notification(DEAL);
			n.title = title;
			n.placeIds.addAll(placeIds);
			n.number = dealId;
			n.url = iconUrl;
			return n;
		}
	}

	/** What CheckUpgradePacket answers when an upgrade is on offer. */
	public static class Upgrade {
		public byte[] hash = new byte[0];
		public long timestamp;
		/** 1 suggested, 2 required. */
		public byte status;
		public String title = "", body = "", url = "";
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Session key to user key. */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** Picture key to JPEG bytes. */
	public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	/** Server texts by GetTextPacket key. */
	public final Map<String, String> texts = new HashMap<String, String>();
	/** "mcc:mnc:lac:cellId" to {latitude, longitude}. */
	public final Map<String, double[]> cellTowers = new HashMap<String, double[]>();
	/** Service messages sent: message key to title. Each has a plain page (see {@link #sendServiceMessage}). */
	public final Map<String, String> serviceMessages = new HashMap<String, String>();
	/** Body of SystemMessage.txt; "" = none. */
	public String systemMessage = "";
	/** null = no upgrade on offer. */
	public Upgrade upgrade;

	public State() {
		String title = "Terms and Conditions";
		String html = "<html><body><p>By using this service you agree to the terms of use and the privacy notice.</p></body></html>";
		for (String carrier : new String[] { "TMobile", "Verizon", "Sprint", "MetroPCS" }) {
			texts.put(carrier + "TermsAndConditionsTitle", title);
			texts.put(carrier + "TermsAndConditionsHTML", html);
		}
		texts.put("ATTTermsAndConditionsTitleBB", title);
		texts.put("ATTTermsAndConditionsHTML", html);
		texts.put("LooptTermsOfUseUrl", "http://vendor.example/legal/TOSLegalText.aspx");
		texts.put("LooptPrivacyNoticeUrl", "http://vendor.example/legal/PrivacyNoticeLegalText.aspx");
		PlaceHandlers.loadSeed(this);
		deals.seed(this);
	}

	public static String key(byte[] id) {
		return HexFormat.of().formatHex(id);
	}

	public static byte[] newId() {
		byte[] id = new byte[16];
		RANDOM.nextBytes(id);
		return id;
	}

	/** Keeps the digits of a phone number, without a leading US country code; "" for null. */
	public static String phoneDigits(String phone) {
		String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		if (digits.length() == 11 && digits.startsWith("1")) {
			digits = digits.substring(1);
		}
		return digits;
	}

	/** Adds an account; its id comes from its e-mail address (as a seed place's from its name), so it is the same from run to run. */
	public synchronized User addUser(String email, String phone, String password, String firstName, String lastName, long birthdate) {
		byte[] id = PacketEndpoint.md5(email.toLowerCase(java.util.Locale.ROOT).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		User u = new User(users.containsKey(key(id)) ? newId() : id);
		u.email = email;
		u.phone = phoneDigits(phone);
		u.password = password;
		u.firstName = firstName;
		u.lastName = lastName;
		u.birthdate = birthdate;
		users.put(key(u.id), u);
		return u;
	}

	/** The user whose email (any case; a login with '@') or phone number is {@code login}, or null. */
	public synchronized User findUser(String login) {
		boolean isEmail = login.indexOf('@') != -1;
		String digits = phoneDigits(login);
		for (User u : users.values()) {
			if (isEmail ? u.email.equalsIgnoreCase(login) : (digits.length() > 0 && digits.equals(u.phone))) {
				return u;
			}
		}
		return null;
	}

	public synchronized User user(byte[] id) {
		return users.get(key(id));
	}

	public synchronized void setSuspended(User u, boolean suspended) {
		u.suspended = suspended;
	}

	/** Makes two users friends of each other. */
	public synchronized void addFriend(User a, User b) {
		if (!a.friends.contains(key(b.id))) {
			a.friends.add(key(b.id));
		}
		if (!b.friends.contains(key(a.id))) {
			b.friends.add(key(a.id));
		}
	}

	public synchronized void pushNotification(User to, Notification n) {
		to.notifications.add(n);
	}

	/** Queues a new service message with this title for the user; its URL is the backend's page of it. */
	public synchronized void sendServiceMessage(User to, String title) {
		byte[] id = newId();
		serviceMessages.put(key(id), title);
		pushNotification(to, Notification.serviceMessage(id, title, "http://vendor.example" + WebHandlers.SERVICE_MESSAGE + "?id=" + key(id)));
	}

	public synchronized void setLocation(User u, int lat, int lon, int uncertainty) {
		u.location = new Location(lat, lon, uncertainty, System.currentTimeMillis());
	}

	/** Starts a session for the user and returns its id. */
	public synchronized byte[] newSession(User u) {
		byte[] session = newId();
		sessions.put(key(session), key(u.id));
		return session;
	}

	/** The user of a session, or null when the session is unknown. */
	public synchronized User sessionUser(byte[] session) {
		String userKey = sessions.get(key(session));
		return userKey == null ? null : users.get(userKey);
	}

	public synchronized byte[] storePicture(byte[] jpeg) {
		byte[] id = newId();
		pictures.put(key(id), jpeg);
		return id;
	}

	// Friends area: comments on journal entries, contacts invited before they have an account,
	// and the check-ins already told to friends.

	/** A comment on a journal entry. */
	public static class Comment {
		public final byte[] id = newId();
		public User author;
		public String text;
		public long timestamp = System.currentTimeMillis();
	}

	/** E-mail address or phone digits to the keys of the users who invited it. */
	public final Map<String, List<String>> contactInvites = new HashMap<String, List<String>>();
	/** Keys of the check-ins (journal entries) whose author's friends have been told. */
	public final Set<String> announcedCheckins = new HashSet<String>();

	// ---- places area: stored places, check-ins at them and journal entries ----

	/** A place: the seed's (stubs/backend/places.txt) or one a user created. Coordinates in 1e-5 degrees. */
	public static class Place {
		public final byte[] id;
		public String name, street = "", city = "", state = "", zip = "", phone = "", website = "", dealTitle = "";
		public int lat, lon;
		/** R2PlaceItem category code (0..27, 127). */
		public byte category;
		public boolean isPublic = true;
		/** The user who created it; null for the seed's places. */
		public User creator;
		public final List<PlaceDeal> deals = new ArrayList<PlaceDeal>();
		/** Check-ins here, oldest first. */
		public final List<JournalEntry> checkins = new ArrayList<JournalEntry>();

		public Place(byte[] id) {
			this.id = id;
		}
	}

	/** A deal offered at a place. */
	public static class PlaceDeal {
		public String description = "", url = "", iconUrl = "";
		public int priority;
		public boolean checkinRequired;
	}

	/** A journal entry; a check-in names its place (poiId, EMPTY when none). */
	public static class JournalEntry {
		public final byte[] id = newId();
		public User author;
		public String text = "", locationLabel = "";
		public byte[] poiId = new byte[16], pictureId = new byte[16];
		public int lat, lon, uncertainty;
		public long timestamp = System.currentTimeMillis();
		/** CheckInWithTipPacket location type: 1 current location, 3 place, 7 named region. */
		public byte locationType;
		/** The check-in's id on Facebook when it was posted there, else 0. */
		public long facebookCheckinId;
		// Friends area: the journal it is on (null: the author's), its JournalEntry type (1 entry,
		// such as a check-in; 3 shout-out) and its comments, oldest first.
		public User owner;
		public byte type = 1;
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	/** Place key to place, in the order stored. */
	public final Map<String, Place> places = new LinkedHashMap<String, Place>();
	/** All journal entries, oldest first. */
	public final List<JournalEntry> journal = new ArrayList<JournalEntry>();

	public synchronized Place addPlace(String name, byte category, int lat, int lon) {
		Place p = new Place(newId());
		p.name = name;
		p.category = category;
		p.lat = lat;
		p.lon = lon;
		places.put(key(p.id), p);
		return p;
	}

	public synchronized Place place(byte[] id) {
		return places.get(key(id));
	}
	// Settings area: Twitter sign-ins in progress, place and event pictures.
	/** Request token of a Twitter sign-in (8026) to the key of the user it links. */
	public final Map<String, String> twitterRequests = new HashMap<String, String>();
	/** Request token to the verifier the sign-in page handed out. */
	public final Map<String, String> twitterVerifiers = new HashMap<String, String>();
	/** Place key to the keys of its pictures in {@link #pictures}, newest first. */
	public final Map<String, List<String>> placePictures = new HashMap<String, List<String>>();
	/** Event key to the key of its picture in {@link #pictures}. */
	public final Map<String, String> eventPictures = new HashMap<String, String>();

	// Deals: deal cities, places, deals, payment accounts, coupons; seeded.
	public final Deals deals = new Deals();
}
