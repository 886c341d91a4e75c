// Replacement backend (stand-in) for the app's server: the deals state (deal cities, deal places,
// deals, coupon categories, payment accounts with their cards and credit, coupons, requests) and
// its seed: made-up deals at made-up places.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the deals packets and the payment service know; guarded by the lock of the
 * {@link State} that holds it. Billing answers unpaid: {@link #paid} stays false unless a test
 * sets it.
 */
public class Deals {

	/** A deal city: a bounding box in 1e-5 degrees. */
	public static class City {
		public final String name;
		public final int minLat, minLon, maxLat, maxLon;

		City(String name, int minLat, int minLon, int maxLat, int maxLon) {
			this.name = name;
			this.minLat = minLat;
			this.minLon = minLon;
			this.maxLat = maxLat;
			this.maxLon = maxLon;
		}

		boolean contains(int lat, int lon) {
			return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
		}
	}

	/** A deal, with the fields of the LptDeal record. States: 1 tipping, 2 on, 3 expired. */
	public static class Deal {
		public long id;
		public String did;
		public State.Place place;
		public String name = "", description = "", couponInfo = "", term = "", origPrice = "0", newPrice = "0";
		public byte[] requester = new byte[16];
		public long couponExpireDate, buyCount, startTime, endTime;
		public int state = 2, tippingPoint, maxAvailable = -1, maxPerUser = -1;
		public boolean dealable = true;
		/** The user who asked for it (a request or a reactivation); null for a merchant's deal. */
		public State.User requestedBy;
	}

	/** A payment account (one a backend user, one an e-mail) and its cards and credit. */
	public static class Account {
		public final String uid, key, publisherId;
		public final State.User user;
		public String email;
		public long timeUsed = 1;
		public final List<Card> cards = new ArrayList<Card>();
		/** Credit entries: {value, used value, created ms}. */
		public final List<long[]> credits = new ArrayList<long[]>();

		Account(String uid, String key, String publisherId, State.User user, String email) {
			this.uid = uid;
			this.key = key;
			this.publisherId = publisherId;
			this.user = user;
			this.email = email;
		}

		public long credit() {
			long sum = 0;
			for (long[] c : credits) {
				sum += c[0] - c[1];
			}
			return sum;
		}
	}

	/** A stored card; only the last four digits leave the service. */
	public static class Card {
		public String token, name, street, city, state, zip, number, type, expiration;
	}

	/** A coupon issued by a paid purchase. States: 0 unused, 1 redeemed, 2 pending, 3 cancelled. */
	public static class Coupon {
		public String cid, code;
		public Deal deal;
		public Account owner;
		public byte state;
		public long createTime = System.currentTimeMillis(), redeemTime;
	}

	/** A deal share as the app sent it: 1 Facebook, 2 Twitter, 3 e-mail. */
	public static class Share {
		public Deal deal;
		public State.User user;
		public byte via;
		public String text, recipients;
	}

	public final List<City> cities = new ArrayList<City>();
	public final List<Deal> deals = new ArrayList<Deal>();
	/** Place category to {coupon category id, text, small icon url} rows; 0 holds the rows of any other category. */
	public final Map<Byte, List<Object[]>> categories = new LinkedHashMap<Byte, List<Object[]>>();
	/** Made-up people who asked for the seed deals: id key to {first name, last initial}. */
	public final Map<String, String[]> requesters = new LinkedHashMap<String, String[]>();
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final List<Coupon> coupons = new ArrayList<Coupon>();
	public final List<Share> shares = new ArrayList<Share>();
	/** Wishes for deals in a city: {city, e-mail}. */
	public final List<String[]> wishes = new ArrayList<String[]>();
	/** Billing: false answers every purchase as declined. Only tests set it. */
	public boolean paid;
	private long nextId = 1000;

	public synchronized long nextId() {
		return nextId++;
	}

	public List<Object[]> categories(byte placeCategory) {
		return categories.getOrDefault(placeCategory, categories.get((byte) 0));
	}

	public Deal deal(long id) {
		for (Deal d : deals) {
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	/** Deals can be made at a business of the places seed: a place with a phone number. */
	public static boolean dealable(State.Place p) {
		return !p.phone.isEmpty();
	}

	public City cityAt(int lat, int lon) {
		for (City c : cities) {
			if (c.contains(lat, lon)) {
				return c;
			}
		}
		return null;
	}

	/** Opens the user's payment account under this e-mail. */
	public Account openAccount(State.User user, String email) {
		Account account = new Account(State.key(State.newId()), State.key(State.newId()), "syleren", user, email);
		accounts.put(account.uid, account);
		return account;
	}

	public Account accountOf(State.User user) {
		for (Account a : accounts.values()) {
			if (a.user == user) {
				return a;
			}
		}
		return null;
	}

	/** The seed: one deal city around the places seed, and deals at some of its places. */
	void seed(State state) {
		cities.add(new City("Belmont", 3747000, -12230000, 3754000, -12222000));
		categories.put((byte) 0, categoryRows(new Object[][] { { 1, "10% off" }, { 2, "Buy one, get one" } }));
		categories.put((byte) 1, categoryRows(new Object[][] { { 11, "20% off a meal" }, { 12, "Free dessert with two mains" }, { 13, "Half-price drinks" } }));
		categories.put((byte) 3, categoryRows(new Object[][] { { 31, "Free coffee with a pastry" }, { 32, "Buy one, get one" } }));
		categories.put((byte) 7, categoryRows(new Object[][] { { 71, "15% off a purchase" }, { 72, "$10 off $40" } }));
		Map<String, State.Place> byName = new LinkedHashMap<String, State.Place>();
		for (State.Place p : state.places.values()) {
			byName.put(p.name, p);
		}
		byte[] dana = PacketEndpoint.md5("requester:dana".getBytes());
		requesters.put(State.key(dana), new String[] { "Dana", "O" });
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		Deal coffee = addDeal(byName.get("Harbor Bean Cafe"), "Two coffees and two pastries", "8", "16", 2, dana);
		coffee.tippingPoint = 10;
		coffee.buyCount = 14;
		coffee.maxPerUser = 3;
		coffee.maxAvailable = 100;
		Deal dinner = addDeal(byName.get("Lantern Noodle House"), "Dinner for two", "30", "60", 1, dana);
		dinner.tippingPoint = 25;
		dinner.buyCount = 9;
		dinner.maxPerUser = 4;
		Deal books = addDeal(byName.get("Ridgeline Books"), "$20 to spend on books", "10", "20", 2, dana);
		books.maxPerUser = 1;
		Deal dessert = addDeal(byName.get("Olive Grove Trattoria"), "Pasta and dessert for two", "25", "50", 3, dana);
		dessert.buyCount = 31;
		dessert.endTime = now - day;
	}

	private static List<Object[]> categoryRows(Object[][] rows) {
		List<Object[]> list = new ArrayList<Object[]>();
		for (Object[] r : rows) {
			list.add(new Object[] { r[0], r[1], "http://vendor.example/deals/icons/" + r[0] + "/deal-icon.png" });
		}
		return list;
	}

	private Deal addDeal(State.Place place, String name, String newPrice, String origPrice, int state, byte[] requester) {
		long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
		Deal deal = new Deal();
		deal.id = nextId();
		deal.did = "D" + deal.id;
		deal.place = place;
		deal.name = name;
		deal.description = name + " at " + place.name;
		deal.couponInfo = name;
		deal.newPrice = newPrice;
		deal.origPrice = origPrice;
		deal.state = state;
		deal.requester = requester;
		deal.term = "<p>One coupon a visit. Not valid with other offers.</p>";
		deal.startTime = now - day;
		deal.endTime = now + 3 * day;
		deal.couponExpireDate = now + 90 * day;
		deals.add(deal);
		return deal;
	}
}
