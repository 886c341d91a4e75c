// Replacement backend (stand-in) for the app's server: deal packets (15001-15016, 16051) and the
// payment service's JSON API (api.php), a stand-in for a billing service that answers unpaid.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import backend.Deals.Account;
import backend.Deals.Card;
import backend.Deals.Coupon;
import backend.Deals.Deal;
import backend.State.Place;
import backend.PacketHandler.Call;
import backend.PacketHandler.Failure;

class DealHandlers {

	static void register() {
		PacketEndpoint.register(15001, DealHandlers::createDeal);
		PacketEndpoint.register(15002, DealHandlers::nearbyDeals);
		PacketEndpoint.register(15003, DealHandlers::reactivateDeal);
		PacketEndpoint.register(15004, DealHandlers::cities);
		PacketEndpoint.register(15005, DealHandlers::buyDeal);
		PacketEndpoint.register(15006, DealHandlers::wallet);
		PacketEndpoint.register(15007, DealHandlers::paymentAccount);
		PacketEndpoint.register(15008, DealHandlers::dealPlaces);
		PacketEndpoint.register(15009, DealHandlers::share);
		PacketEndpoint.register(15010, DealHandlers::dealDetail);
		PacketEndpoint.register(15011, DealHandlers::redeem);
		PacketEndpoint.register(15012, DealHandlers::voucher);
		PacketEndpoint.register(15013, DealHandlers::wish);
		PacketEndpoint.register(15014, DealHandlers::categories);
		PacketEndpoint.register(15016, DealHandlers::shareText);
		PacketEndpoint.register(16051, DealHandlers::publicProfiles);
		BackendServer.route("api.php", DealHandlers::paymentService);
		BackendServer.route("/deal-thumb.jpg", WebHandlers::picture);
		BackendServer.route("/deal-image.jpg", WebHandlers::picture);
		BackendServer.route("/deal-icon.png", WebHandlers::picture);
	}

	/** An LptDeal record. */
	static void writeDeal(DataOutputStream out, Deal d) throws IOException {
		out.writeLong(d.id);
		out.writeUTF(d.name);
		out.writeUTF(d.description);
		out.write(d.requester);
		out.write(d.place.id);
		out.writeUTF(d.place.name);
		out.writeUTF(d.couponInfo);
		out.writeLong(d.couponExpireDate);
		out.writeInt(d.state);
		out.writeLong(d.buyCount);
		out.writeUTF("http://vendor.example/deals/" + d.did + "/deal-thumb.jpg");
		out.writeUTF("http://vendor.example/deals/" + d.did + "/deal-image.jpg");
		out.writeInt(d.tippingPoint);
		out.writeUTF(d.origPrice);
		out.writeUTF(d.newPrice);
		out.writeUTF(d.term);
		out.writeUTF(d.did);
		out.writeUTF(d.place.street);
		out.writeUTF(d.place.city);
		out.writeUTF(d.place.state);
		out.writeUTF(d.place.zip);
		out.writeInt(d.maxAvailable);
		out.writeInt(d.maxPerUser);
		out.writeBoolean(d.dealable);
		out.writeLong(d.startTime);
		out.writeLong(d.endTime);
	}

	/** A CouponItem record. */
	static void writeCoupon(DataOutputStream out, Coupon c) throws IOException {
		out.writeUTF(c.deal.did);
		out.writeUTF(c.cid);
		out.writeByte(c.state);
		out.writeLong(c.deal.couponExpireDate);
		out.writeUTF(c.deal.name);
		out.writeUTF(c.deal.term);
		out.writeUTF(new String[] { "Unused", "Used", "Pending", "Cancelled" }[c.state]);
		out.writeBoolean(false);
		out.writeUTF(c.deal.place.name);
		out.writeUTF(c.deal.place.street);
		out.writeUTF(c.deal.place.city);
		out.writeUTF(c.deal.place.state);
		out.writeUTF(c.deal.place.zip);
		out.writeUTF("Show this code at " + c.deal.place.name + ".");
		out.writeUTF("http://vendor.example/deals/" + c.deal.did + "/deal-image.jpg");
		out.writeLong(c.createTime);
		out.writeLong(c.redeemTime);
		out.writeBoolean(c.state == 1);
		out.writeUTF(c.deal.couponInfo);
		out.writeUTF(c.code);
	}

	private static Deals deals(Call c) {
		return c.state.deals;
	}

	/** The deal the id and payment-service deal id name together, or a failure. */
	private static Deal deal(Call c, long id, String did) throws Failure {
		Deal d = deals(c).deal(id);
		if (d == null || !d.did.equals(did)) {
			throw new Failure(-1, "No such deal");
		}
		return d;
	}

	/** The caller's payment account with this id, or a failure. */
	private static Account account(Call c, String uid) throws Failure {
		Account a = deals(c).accounts.get(uid);
		if (a == null || a.user != c.user) {
			throw new Failure(-1, "No such payment account");
		}
		return a;
	}

	/** Whether another user's payment account already uses the e-mail. */
	private static boolean emailUsed(Call c, String email) {
		for (Account a : deals(c).accounts.values()) {
			if (a.user != c.user && a.email.equalsIgnoreCase(email)) {
				return true;
			}
		}
		return false;
	}

	/** A requested (or asked again) deal: in progress in the requester's wallet. */
	private static Deal request(Call c, Place place, String name, String description, String couponInfo) {
		Deal d = new Deal();
		d.id = deals(c).nextId();
		d.did = "R" + d.id;
		d.place = place;
		d.name = name;
		d.description = description;
		d.couponInfo = couponInfo;
		d.requester = c.user.id;
		d.state = 1;
		d.dealable = false;
		d.startTime = System.currentTimeMillis();
		d.endTime = d.startTime + 14L * 24 * 3600 * 1000;
		d.requestedBy = c.user;
		deals(c).deals.add(d);
		return d;
	}

	/** CreateDealPacket: name, description, place, category, owner, comment, icon, e-mail -> bool emailUsed. */
	static void createDeal(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String name = in.readUTF(), description = in.readUTF();
		Place place = c.state.place(PacketEndpoint.readId(in));
		int category = in.readInt();
		in.readBoolean();
		in.readUTF(); // comment
		in.readUTF(); // icon
		String email = in.readUTF();
		if (place == null || !Deals.dealable(place)) {
			throw new Failure(-1, "Deals cannot be made at this place.");
		}
		boolean used = emailUsed(c, email);
		if (!used) {
			String info = "";
			for (Object[] row : deals(c).categories(place.category)) {
				info = (Integer) row[0] == category ? (String) row[1] : info;
			}
			request(c, place, name, description, info.isEmpty() ? description : info);
		}
		out.writeBoolean(used);
	}

	/** ReactivateDealPacket: deal id, owner, comment, description, e-mail -> bool emailUsed. */
	static void reactivateDeal(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		Deal old = deals(c).deal(in.readLong());
		in.readBoolean();
		in.readUTF(); // comment
		String description = in.readUTF(), email = in.readUTF();
		if (old == null || old.state != 3) {
			throw new Failure(-1, "Only an expired deal can be asked for again.");
		}
		boolean used = emailUsed(c, email);
		if (!used) {
			request(c, old.place, old.name, description.isEmpty() ? old.description : description, old.couponInfo);
		}
		out.writeBoolean(used);
	}

	/** GetNearbyDealsPacket: GeoPivot -> deals in it (nearest first), bool not supported. */
	static void nearbyDeals(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int[] box = null, circle = null;
		if (in.readBoolean()) {
			box = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
		}
		if (in.readBoolean()) {
			circle = new int[] { in.readInt(), in.readInt(), in.readInt() };
		}
		int lat = box != null ? (box[0] + box[2]) / 2 : circle[0], lon = box != null ? (box[1] + box[3]) / 2 : circle[1];
		Deals.City city = deals(c).cityAt(lat, lon);
		List<Deal> found = new ArrayList<Deal>();
		for (Deal d : deals(c).deals) {
			int dLat = d.place.lat, dLon = d.place.lon;
			boolean inside = box != null ? dLat >= box[0] && dLat <= box[2] && dLon >= box[1] && dLon <= box[3]
					: city != null && city.contains(dLat, dLon) && (circle[2] <= 0 || PlaceHandlers.meters(lat, lon, dLat, dLon) <= circle[2]);
			if (d.requestedBy == null && inside) {
				found.add(d);
			}
		}
		found.sort((a, b) -> Double.compare(PlaceHandlers.meters(lat, lon, a.place.lat, a.place.lon), PlaceHandlers.meters(lat, lon, b.place.lat, b.place.lon)));
		out.writeShort(found.size());
		for (Deal d : found) {
			writeDeal(out, d);
		}
		out.writeBoolean(city == null);
	}

	/** GetDealCitiesPacket: -> each city's GeoPivot (its box) and name. */
	static void cities(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeShort(deals(c).cities.size());
		for (Deals.City city : deals(c).cities) {
			out.writeByte(1);
			out.writeInt(city.minLat);
			out.writeInt(city.minLon);
			out.writeInt(city.maxLat);
			out.writeInt(city.maxLon);
			out.writeByte(0);
			out.writeUTF(city.name);
		}
	}

	/**
	 * BuyDealPacket: deal, account, quantity, total, state, card -> bool issued. The order is
	 * checked against the deal and the account; then billing declines it, unless a test has set
	 * the stand-in to paid, when the coupons are issued.
	 */
	static void buyDeal(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		long id = in.readLong();
		String did = in.readUTF(), uid = in.readUTF();
		int quantity = in.readInt(), total = in.readInt(), state = in.readInt();
		String token = in.readUTF();
		Deal deal = deal(c, id, did);
		Account account = account(c, uid);
		Card card = null;
		for (Card k : account.cards) {
			card = k.token.equals(token) ? k : card;
		}
		if (card == null) {
			throw new Failure(-1, "Please choose a card.");
		}
		if (!deal.dealable || deal.state != state || (state != 1 && state != 2)) {
			throw new Failure(-1, "This deal can no longer be bought.");
		}
		int bought = 0;
		for (Coupon k : deals(c).coupons) {
			bought += k.deal == deal && k.owner == account ? 1 : 0;
		}
		if (quantity < 1 || (deal.maxPerUser != -1 && bought + quantity > deal.maxPerUser)) {
			throw new Failure(-1, "You can buy at most " + deal.maxPerUser + " of this deal.");
		}
		if (deal.maxAvailable != -1 && quantity > deal.maxAvailable - deal.buyCount) {
			throw new Failure(-1, "Only " + (deal.maxAvailable - deal.buyCount) + " left.");
		}
		if (total != quantity * (int) Double.parseDouble(deal.newPrice)) {
			throw new Failure(-1, "The total does not match the price.");
		}
		if (!deals(c).paid) {
			throw new Failure(-1, "The payment was declined. Your card was not charged.");
		}
		for (int i = 0; i < quantity; i++) {
			Coupon k = new Coupon();
			k.cid = "C" + deals(c).nextId();
			k.code = State.key(State.newId()).substring(0, 8).toUpperCase(Locale.US);
			k.deal = deal;
			k.owner = account;
			k.state = (byte) (state == 1 ? 2 : 0);
			deals(c).coupons.add(k);
		}
		deal.buyCount += quantity;
		long credit = Math.min(account.credit(), total);
		for (long[] entry : account.credits) {
			long take = Math.min(credit, entry[0] - entry[1]);
			entry[1] += take;
			credit -= take;
		}
		out.writeBoolean(true);
	}

	/** GetMyWalletPacket: account -> its coupons, its deals in progress, its credit. */
	static void wallet(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		Account account = account(c, in.readUTF());
		List<Coupon> coupons = new ArrayList<Coupon>();
		for (Coupon k : deals(c).coupons) {
			if (k.owner == account) {
				coupons.add(k);
			}
		}
		out.writeShort(coupons.size());
		for (Coupon k : coupons) {
			writeCoupon(out, k);
		}
		List<Deal> mine = new ArrayList<Deal>();
		for (Deal d : deals(c).deals) {
			if (d.requestedBy == c.user) {
				mine.add(d);
			}
		}
		out.writeShort(mine.size());
		for (Deal d : mine) {
			writeDeal(out, d);
		}
		out.writeLong(account.credit());
	}

	/**
	 * GetChomponUserPacket: e-mail ("" = the caller's account) -> uid ("" = none), bool e-mail
	 * used, key, time used, publisher id. One payment account a user; an e-mail that another
	 * user's account holds is refused.
	 */
	static void paymentAccount(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String email = in.readUTF().trim();
		Account account = deals(c).accountOf(c.user);
		boolean used = !email.isEmpty() && emailUsed(c, email);
		if (!email.isEmpty() && !used) {
			account = account == null ? deals(c).openAccount(c.user, email) : account;
			account.email = email;
		}
		boolean none = account == null || used;
		out.writeUTF(none ? "" : account.uid);
		out.writeBoolean(used);
		out.writeUTF(none ? "" : account.key);
		out.writeLong(none ? 0 : account.timeUsed);
		out.writeUTF(none ? "" : account.publisherId);
	}

	/**
	 * GetNearbyDealPlacesPacket: location, where, what -> the places of the deal city (the one
	 * named by where, else the one at the location) whose name holds what, nearest first, and
	 * bool not supported.
	 */
	static void dealPlaces(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int lat = in.readInt(), lon = in.readInt();
		String where = in.readUTF().trim(), what = in.readUTF().trim().toLowerCase(Locale.US);
		Deals.City city = null;
		for (Deals.City k : deals(c).cities) {
			city = where.isEmpty() ? (k.contains(lat, lon) ? k : city) : (k.name.equalsIgnoreCase(where) ? k : city);
		}
		List<Place> found = new ArrayList<Place>();
		for (Place p : c.state.places.values()) {
			if (city != null && city.contains(p.lat, p.lon) && p.name.toLowerCase(Locale.US).contains(what)) {
				found.add(p);
			}
		}
		found.sort((a, b) -> Double.compare(PlaceHandlers.meters(lat, lon, a.lat, a.lon), PlaceHandlers.meters(lat, lon, b.lat, b.lon)));
		out.writeShort(found.size());
		for (Place p : found) {
			out.write(p.id);
			out.writeUTF(p.name);
			out.writeUTF(p.street);
			out.writeUTF(p.city);
			out.writeUTF(p.state);
			out.writeUTF(p.zip);
			out.writeInt(p.lat);
			out.writeInt(p.lon);
			out.writeUTF("http://vendor.example/places/deal-thumb.jpg");
			out.writeBoolean(Deals.dealable(p));
			out.writeByte(p.category);
			Deal current = null;
			for (Deal d : deals(c).deals) {
				current = d.place == p && d.requestedBy == null && d.state != 3 ? d : current;
			}
			out.writeByte(current == null ? 0 : 1);
			if (current != null) {
				writeDeal(out, current);
			}
		}
		out.writeBoolean(city == null);
	}

	/**
	 * ShareADealPacket: deal, status text, way (1 Facebook, 2 Twitter, 3 e-mail), recipients. A
	 * share to Facebook goes to the user's Facebook feed.
	 */
	static void share(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String did = in.readUTF();
		Deals.Share s = new Deals.Share();
		s.deal = deal(c, in.readLong(), did);
		s.text = in.readUTF();
		s.via = in.readByte();
		s.recipients = in.readUTF();
		s.user = c.user;
		if (s.via == 3 && !s.recipients.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Failure(-1, "Please enter a valid e-mail address.");
		}
		if (s.via == 1) {
			FacebookHandlers.postFor(c.user, "feed", Map.of("message", s.text, "name", s.deal.name,
					"link", "http://vendor.example/deals/" + s.deal.did), System.currentTimeMillis());
		}
		deals(c).shares.add(s);
	}

	/** GetDealDetailPacket: id, deal id -> LptDeal. */
	static void dealDetail(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		long id = in.readLong();
		writeDeal(out, deal(c, id, in.readUTF()));
	}

	/** RedeemCouponPacket: coupon id -> bool redeemed (only an unused coupon of the caller's). */
	static void redeem(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String cid = in.readUTF();
		boolean redeemed = false;
		for (Coupon k : deals(c).coupons) {
			if (k.cid.equals(cid) && k.owner.user == c.user && k.state == 0) {
				k.state = 1;
				k.redeemTime = System.currentTimeMillis();
				redeemed = true;
			}
		}
		out.writeBoolean(redeemed);
	}

	/** GetCouponVoucherPacket: deal id, account, coupon id -> CouponItem. */
	static void voucher(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String did = in.readUTF();
		Account account = account(c, in.readUTF());
		String cid = in.readUTF();
		for (Coupon k : deals(c).coupons) {
			if (k.cid.equals(cid) && k.owner == account && k.deal.did.equals(did)) {
				writeCoupon(out, k);
				return;
			}
		}
		throw new Failure(-1, "No such coupon");
	}

	/** SaveWishDealInfoPacket: city, e-mail: a wish for deals in that city. */
	static void wish(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String city = in.readUTF().trim(), email = in.readUTF().trim();
		if (city.isEmpty() || email.indexOf('@') < 1) {
			throw new Failure(-1, "Please enter a city and an e-mail address.");
		}
		deals(c).wishes.add(new String[] { city, email });
	}

	/** GetDealCategoryPacket: place category -> coupon categories, their small icons. */
	static void categories(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<Object[]> rows = deals(c).categories(in.readByte());
		out.writeShort(rows.size());
		for (Object[] row : rows) {
			out.writeInt((Integer) row[0]);
			out.writeUTF((String) row[1]);
		}
		out.writeShort(rows.size());
		for (Object[] row : rows) {
			out.writeUTF((String) row[2]);
		}
	}

	/** GetShareTextPacket: deal id, id -> the text of an SMS about the deal. */
	static void shareText(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String did = in.readUTF();
		Deal d = deal(c, in.readLong(), did);
		out.writeUTF(d.name + " at " + d.place.name + " for $" + d.newPrice + " (was $" + d.origPrice + "): http://vendor.example/deals/" + d.did);
	}

	/** GetPublicProfilePacket: user ids -> id, picture, first name, last initial of each one known. */
	static void publicProfiles(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<Object[]> found = new ArrayList<Object[]>();
		for (int n = in.readShort(), i = 0; i < n; i++) {
			byte[] id = PacketEndpoint.readId(in);
			State.User u = c.state.user(id);
			String[] seeded = deals(c).requesters.get(State.key(id));
			if (u != null) {
				found.add(new Object[] { id, u.pictureId, u.firstName, u.lastName.isEmpty() ? "" : u.lastName.substring(0, 1) });
			} else if (seeded != null) {
				found.add(new Object[] { id, new byte[16], seeded[0], seeded[1] });
			}
		}
		out.writeShort(found.size());
		for (Object[] p : found) {
			out.write((byte[]) p[0]);
			out.write((byte[]) p[1]);
			out.writeUTF((String) p[2]);
			out.writeUTF((String) p[3]);
		}
	}

	/**
	 * The payment service's JSON API: GET api.php?method=..&pid=..&ch_token=..&ch_auth=..; the
	 * account is the one whose publisher id and key match and whose uid (or e-mail) is given.
	 * Cards are kept here; only their last digits go out. A charge is always refused.
	 */
	static void paymentService(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		State state = BackendServer.state();
		String reply;
		synchronized (state) {
			reply = payment(state.deals, q);
		}
		BackendServer.reply(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static String payment(Deals deals, Map<String, String> q) {
		Account account = null;
		for (Account a : deals.accounts.values()) {
			boolean named = a.uid.equals(q.get("uid")) || (q.get("uid") == null && a.email.equalsIgnoreCase(q.getOrDefault("email", "")));
			if (named && a.publisherId.equals(q.get("pid")) && a.key.equals(q.get("ch_auth"))) {
				account = a;
			}
		}
		if (account == null) {
			return bad("Not signed in to the payment service");
		}
		String method = q.getOrDefault("method", "");
		StringBuilder results = new StringBuilder();
		switch (method) {
		case "getCredit":
			for (long[] c : account.credits) {
				results.append(results.length() > 0 ? "," : "").append("{\"Value\":").append(c[0]).append(",\"UsedValue\":").append(c[1])
						.append(",\"Created\":").append(json(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c[2])))
						.append(",\"UID\":").append(json(account.uid)).append('}');
			}
			return good(results);
		case "getCreditCards":
			for (Card k : account.cards) {
				results.append(results.length() > 0 ? "," : "").append("{\"RID\":").append(json(k.token)).append(",\"Name\":").append(json(k.name))
						.append(",\"Street\":").append(json(k.street)).append(",\"City\":").append(json(k.city)).append(",\"State\":").append(json(k.state))
						.append(",\"Zip\":").append(json(k.zip)).append(",\"ExpirationDate\":").append(json(k.expiration))
						.append(",\"Number\":").append(json(k.number.substring(k.number.length() - 4))).append(",\"Type\":").append(json(k.type)).append('}');
			}
			return good(results);
		case "addCreditCard":
			String number = q.getOrDefault("cardnum", ""), reason = null;
			int month = parse(q.get("expmonth")), year = parse(q.get("expyear"));
			Calendar now = Calendar.getInstance();
			if (!number.matches("[0-9]{12,19}")) {
				reason = "The card number must be 12 to 19 digits.";
			} else if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
				reason = "The card has expired.";
			} else if (!q.getOrDefault("cvv", "").matches("[0-9]{3,4}")) {
				reason = "The security code must be 3 or 4 digits.";
			} else if (q.getOrDefault("fname", "").isBlank() || q.getOrDefault("lname", "").isBlank()) {
				reason = "Please give the name on the card.";
			} else if (!q.getOrDefault("state", "").matches("[A-Za-z]{2}")) {
				reason = "The state must be two letters.";
			}
			if (reason != null) {
				return bad(reason);
			}
			Card card = new Card();
			card.token = "T" + deals.nextId();
			card.number = number;
			card.name = q.get("fname") + " " + q.get("lname");
			card.street = q.getOrDefault("street", "");
			card.city = q.getOrDefault("city", "");
			card.state = q.get("state").toUpperCase(Locale.US);
			card.zip = q.getOrDefault("zip", "");
			card.type = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : number.startsWith("3") ? "amex" : "discover";
			Calendar end = Calendar.getInstance();
			end.clear();
			end.set(year, month - 1, 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			card.expiration = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.getTime());
			account.cards.add(card);
			return good(results.append("{\"token\":").append(json(card.token)).append('}'));
		case "deleteCreditCard":
			String token = q.getOrDefault("token", "");
			if (!account.cards.removeIf(k -> k.token.equals(token))) {
				return bad("No such card.");
			}
			return good(results.append("{\"token\":").append(json(token)).append('}'));
		case "chargeCreditCard":
			return bad("The payment was declined.");
		default:
			return bad("Unknown method " + method);
		}
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	private static String good(CharSequence results) {
		return "{\"result\":\"good\",\"results\":[" + results + "]}";
	}

	private static String bad(String reason) {
		return "{\"result\":\"bad\",\"results\":[{\"reason\":" + json(reason) + "}]}";
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}
}
