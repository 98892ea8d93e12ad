// Stand-in for the app's back-end servers. The app's code names several placeholder hosts
// (hopper-backend.example, appserver.example, sportsapp.example, api.example, ...); stubs/hosts
// points them all at 127.0.0.1, where this one program answers on port 80 (http) and 443 (https).
// Every request is routed by the last segment of its path, whatever the host. Requests are form
// POSTs (UTF-8); replies are plain text in exactly the format the calling code parses, with no
// trailing newline. Unknown paths get 404 with an empty body. One line per request goes to stdout.
//
// Run (as root, for the ports), with the JDK only:
//   java stubs/server/StandInServer.java target/stubs/server.p12 [keystore password]
// The keystore (PKCS12, alias "server") is made by keytool during the Maven build. If the ports
// are already taken, another stand-in server is running: this one says so and exits.
//
// The store is in memory. To add an endpoint, write one method and put it in the routes map
// (routes that receive gUserDBID and gSID are wrapped in authed(...)).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final String AUTH_ERROR = "Server authentication error!";

	// ---- the store ----

	static class User {
		String dbid;
		String uid;
		String email;
		String firstName;
		String lastName;
		String passwordHash;
		String answer;
		String secretQuestion;
		String fbid;
		String location;
		String nat;
		String invisible;
		String sid;
		String pushToken;
	}

	// One match a user saw: at ground groundId between homeClubId and awayClubId, the clubs' ids
	// as the app knows them (national teams "n<id>"). Kept in Store.visits, oldest entry first.
	static class Visit {
		String dbid;
		String userDbid;
		String groundId;
		String homeClubId;
		String awayClubId;
		String date;		// yyyy-MM-dd
		String homeScore;
		String awayScore;
		String attendance;
		String notes;
		// Added for the match endpoints (addmatchvisit and the rest):
		String homeTeamName;	// "id|name" as sent for a national team or a club the user added, else ""
		String awayTeamName;
		String ts;			// when stored or last changed: yyyy-MM-dd HH:mm:ss.SSSSSS
	}

	static class Store {
		final Map<String, User> byDbid = new LinkedHashMap<>();
		final Map<String, User> byUid = new HashMap<>();	// key: uid in lower case
		final Map<String, User> byEmail = new HashMap<>();	// key: e-mail in lower case
		final Map<String, User> byFbid = new HashMap<>();
		final java.util.List<Visit> visits = new java.util.ArrayList<>();
		// A user's badges by user dbid: each the JSON object getuserbadges answers for it.
		final Map<String, java.util.List<String>> badges = new HashMap<>();
		int nextDbid = 1001;
		final SecureRandom random = new SecureRandom();

		User byUid(String uid) {
			return uid == null ? null : byUid.get(uid.toLowerCase(Locale.ROOT));
		}

		User byEmail(String email) {
			return email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
		}

		// Gives the user a dbid and files it under every key it has. A uid or e-mail address
		// already taken, or an e-mail address that is no address (Facebook users send "@"),
		// is not filed under.
		void add(User u) {
			u.dbid = Integer.toString(nextDbid++);
			byDbid.put(u.dbid, u);
			if (!u.uid.isEmpty() && byUid(u.uid) == null)
				byUid.put(u.uid.toLowerCase(Locale.ROOT), u);
			if (isAddress(u.email) && byEmail(u.email) == null)
				byEmail.put(u.email.toLowerCase(Locale.ROOT), u);
			if (u.fbid != null && !u.fbid.isEmpty())
				byFbid.put(u.fbid, u);
		}

		// A new session: the user's current sid is replaced.
		String newSid(User u) {
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
				sb.append(String.format("%02x", x & 0xff));
			u.sid = sb.toString();
			return u.sid;
		}
	}

	static boolean isAddress(String email) {
		int at = email.indexOf('@');
		return at > 0 && at < email.length() - 1;
	}

	// ---- requests, replies, routes ----

	static class Request {
		String method;
		String host;
		String path;
		final Map<String, String> params = new LinkedHashMap<>();

		// A parameter's value; "" when it was not sent.
		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	static class Reply {
		int status = 200;
		String contentType = "text/plain; charset=UTF-8";
		byte[] body = new byte[0];
	}

	interface Route {
		Reply handle(Request req);
	}

	interface UserRoute {
		Reply handle(Request req, User user);
	}

	static Reply text(String s) {
		Reply r = new Reply();
		r.body = s.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Reply notFound() {
		Reply r = new Reply();
		r.status = 404;
		return r;
	}

	// A reply field: '|' separates fields, so it may not occur inside one.
	static String field(String s) {
		return s == null ? "" : s.replace('|', ' ');
	}

	final Store store = new Store();
	final Map<String, Route> routes = new HashMap<>();
	// Routes taken down by standin-down: their requests get the connection closed, no reply,
	// as a network failure looks to the app.
	final java.util.Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();

	StandInServer() {
		routes.put("adduser", this::addUser);
		routes.put("adduserfree", this::addUser);
		routes.put("emailexists", this::emailExists);
		routes.put("profileexists", this::profileExists);
		routes.put("resetpassword", this::resetPassword);
		routes.put("checkfbid", this::checkFbid);
		routes.put("createfbuser", this::createFbUser);
		routes.put("login", this::login);
		routes.put("tournaments", authed(this::tournaments));
		routes.put("tournamentmatches", authed(this::tournamentMatches));
		routes.put("matchsearch", authed(this::matchSearch));
		routes.put("updateprofile", authed(this::updateProfile));
		routes.put("website", this::website);
		routes.put("groundtop10", authed(this::groundTop10));
		routes.put("clubtop10", authed(this::clubTop10));
		routes.put("rankcountries", authed(this::rankCountries));
		routes.put("getbadgecategories2", authed(this::badgeCategories));
		routes.put("getuserbadges", authed(this::userBadges));
		routes.put("storefacebookid", authed(this::storeFacebookId));
		routes.put("setinv", authed(this::setInv));
		routes.put("registertokenandroid", authed(this::registerToken));
		routes.put("getselfrank", authed(this::selfRank));
		routes.put("getselfranknat", authed(this::selfRankNat));
		routes.put("clubno1", authed(this::clubNo1));
		routes.put("natno1", authed(this::natNo1));
		routes.put("top100clbs", authed(this::top100Clubs));
		routes.put("topcountryclbs", authed(this::topCountryClubs));
		routes.put("gettwitter", authed(this::twitter));
		routes.put("getleaguetableurl", authed(this::leagueTableUrl));
		routes.put("searchusers", authed(this::searchUsers));
		routes.put("userbio4", authed(this::userBio));
		routes.put("requestfriend", authed(this::requestFriend));
		routes.put("confirmfriend", authed(this::confirmFriend));
		routes.put("declinefriend", authed(this::declineFriend));
		routes.put("removefriend", authed(this::removeFriend));
		routes.put("syncfriends", authed(this::syncFriends));
		routes.put("frienddetails", authed(this::friendDetails));
		routes.put("nearbyfixtures", authed(this::nearbyFixtures));
		routes.put("storebadge", authed(this::storeBadge));
		routes.put("storeoldbadges", authed(this::storeOldBadges));
		routes.put("addmatchvisit", authed(this::addMatchVisit));
		routes.put("updatematchvisit", authed(this::updateMatchVisit));
		routes.put("deletematchvisit2", authed(this::deleteMatchVisit));
		routes.put("getuservisitsground", authed(this::userVisitsGround));
		routes.put("othermv", authed(this::otherVisitors));
		routes.put("othermvandre", authed(this::otherVisitors));
		routes.put("othermvpk", authed(this::otherVisitors));
		routes.put("standin-down", this::setDown);
		// GroundLogoActivity's and ClubActivity's processMatchCheck know the server's error only as
		// a one-character reply.
		routes.put("checkmatches", authed(this::checkMatches, "0"));
		routes.put("checkmatchesclub", authed(this::checkMatchesClub, "0"));
		routes.put("checkmatchescountry", authed(this::checkMatchesCountry, "0"));
		routes.put("getuserupdates3", authed(this::userUpdates));
		routes.put("imgattr", authed(this::imgAttr));
		routes.put("extrainfo", authed(this::extraInfo));
		routes.put("gh1", authed(this::gh1));
		routes.put("getgroundupdates", authed(this::groundUpdates));
		routes.put("getleagueupdates", authed(this::leagueUpdates));
		routes.put("getuservisitsclub", authed(this::userVisitsClub));
		routes.put("getuservisitscountry", authed(this::userVisitsCountry));
	}

	// For every route that receives gUserDBID and gSID: the sid must be that user's current one,
	// or the reply is the app's authentication error.
	Route authed(UserRoute route) {
		return authed(route, AUTH_ERROR);
	}

	// The same, for a route whose caller reads the failure in another form.
	Route authed(UserRoute route, String failure) {
		return req -> {
			User u = store.byDbid.get(req.get("gUserDBID"));
			if (u == null || u.sid == null || !u.sid.equals(req.get("gSID")))
				return text(failure);
			return route.handle(req, u);
		};
	}

	// For the tests: "route=X&down=1" takes route X down until "route=X&down=0"; answers "1".
	Reply setDown(Request req) {
		if (req.get("down").equals("1"))
			down.add(req.get("route"));
		else
			down.remove(req.get("route"));
		return text("1");
	}

	// ---- accounts ----

	// CreateProfileActivity: "dbid|sid" (it checks for exactly two fields); anything else, here
	// "0", is "profile could not be created" to it.
	Reply addUser(Request req) {
		String uid = req.get("gUserUid").trim();
		String email = req.get("gUserEmailAddress").trim();
		if (uid.isEmpty() || !isAddress(email) || store.byUid(uid) != null || store.byEmail(email) != null)
			return text("0");
		User u = new User();
		u.uid = uid;
		u.email = email;
		u.firstName = req.get("gUserFirstName");
		u.lastName = req.get("gUserLastName");
		u.passwordHash = req.get("gUserPasswordHash");
		u.answer = req.get("gUserAnswer");
		u.secretQuestion = question(req.get("gUserSecretQuestion"));
		u.location = "";
		u.nat = "";
		u.invisible = "0";
		store.add(u);
		return text(u.dbid + "|" + store.newSid(u));
	}

	static String question(String s) {
		return s.matches("[0-9]+") ? s : "0";
	}

	// "1": the address is taken; "0": it is free.
	Reply emailExists(Request req) {
		return text(store.byEmail(req.get("gEmail").trim()) != null ? "1" : "0");
	}

	// "1": the username is taken; "0": it is free.
	Reply profileExists(Request req) {
		return text(store.byUid(req.get("gUid").trim()) != null ? "1" : "0");
	}

	// ResetPasswordActivity: "1" no such user (username and e-mail address must both match),
	// "2" wrong answer or question, "0" done: the new hash is the password from now on.
	Reply resetPassword(Request req) {
		User u = store.byUid(req.get("gUserUid").trim());
		if (u == null || !u.email.equalsIgnoreCase(req.get("gUserEmailAddress").trim()))
			return text("1");
		if (!u.secretQuestion.equals(question(req.get("gUserSecretQuestion")))
				|| !u.answer.trim().equalsIgnoreCase(req.get("gUserAnswer").trim()))
			return text("2");
		u.passwordHash = req.get("gUserPasswordHash");
		return text("0");
	}

	// FBLoginActivity: "1" the Facebook id is linked to a profile already (it then says so and
	// stops), "0" it is not (it then posts createfbuser).
	Reply checkFbid(Request req) {
		return text(store.byFbid.get(req.get("gUserFBID")) != null ? "1" : "0");
	}

	// FBLoginActivity reads fields 1 and 2 of "status|dbid|sid". Status "1": a new profile was
	// made; "2": the Facebook id had one already, which gets a new session. No id: "0".
	Reply createFbUser(Request req) {
		String fbid = req.get("gUserFBID").trim();
		if (fbid.isEmpty())
			return text("0");
		User u = store.byFbid.get(fbid);
		String status = "2";
		if (u == null) {
			u = new User();
			u.uid = req.get("gUserUid").trim();
			u.email = req.get("gUserEmailAddress").trim();
			u.firstName = req.get("gUserFirstName");
			u.lastName = req.get("gUserLastName");
			u.passwordHash = req.get("gUserPasswordHash");
			u.answer = req.get("gUserAnswer");
			u.secretQuestion = question(req.get("gUserSecretQuestion"));
			u.fbid = fbid;
			u.location = req.get("gUserLocation");
			u.nat = "";
			u.invisible = "0";
			store.add(u);
			status = "1";
		}
		return text(status + "|" + u.dbid + "|" + store.newSid(u));
	}

	// Login by username or e-mail address (gUserUid) and password hash, or, for an account made
	// through Facebook, by its username and Facebook id (gUserFBID):
	// "dbid|sid|email|firstName|lastName|secretQuestion|answer", a new session; "0" on failure.
	Reply login(Request req) {
		String name = req.get("gUserUid").trim();
		String fbid = req.get("gUserFBID");
		User u = store.byUid(name);
		if (u == null)
			u = store.byEmail(name);
		if (u == null && !fbid.isEmpty())
			u = store.byFbid.get(fbid);
		boolean facebook = u != null && !fbid.isEmpty() && fbid.equals(u.fbid) && u.uid.equalsIgnoreCase(name);
		boolean password = u != null && !u.passwordHash.isEmpty() && u.passwordHash.equals(req.get("gUserPasswordHash"));
		if (!facebook && !password)
			return text("0");
		String sid = store.newSid(u);
		return text(u.dbid + "|" + sid + "|" + field(u.email) + "|" + field(u.firstName) + "|"
				+ field(u.lastName) + "|" + u.secretQuestion + "|" + field(u.answer));
	}

	// ---- top 10 lists and ground photos ----

	// GroundTop10Activity: the users with the most visits at groundID.
	Reply groundTop10(Request req, User user) {
		String groundId = req.get("groundID");
		java.util.List<Visit> vs = new java.util.ArrayList<>();
		for (Visit v : store.visits)
			if (v.groundId.equals(groundId))
				vs.add(v);
		return text(top10(visible(vs, user)));
	}

	// ClubTop10Activity: the users who have seen clubID (home or away) most often; with
	// friends=1 only the asking user's and the user's friends' visits count.
	Reply clubTop10(Request req, User user) {
		String clubId = req.get("clubID");
		boolean friends = req.get("friends").equals("1");
		java.util.List<Visit> vs = new java.util.ArrayList<>();
		for (Visit v : store.visits)
			if ((clubId.equals(v.homeClubId) || clubId.equals(v.awayClubId))
					&& (!friends || v.userDbid.equals(user.dbid) || setOf(this.friends, user.dbid).contains(v.userDbid)))
				vs.add(v);
		return text(top10(visible(vs, user)));
	}

	// A JSON array of at most 10 users, most visits first; equal counts keep the order of each
	// user's first visit: [{"dbid","fn","ln","uid","fbid","nat","c","inv","pp"}, ...], all
	// values strings, "c" the number of visits. "[]" when there are none.
	String top10(java.util.List<Visit> vs) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Visit v : vs)
			if (store.byDbid.containsKey(v.userDbid))
				counts.merge(v.userDbid, 1, Integer::sum);
		java.util.List<Map.Entry<String, Integer>> ranked = new java.util.ArrayList<>(counts.entrySet());
		ranked.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < ranked.size() && i < 10; i++) {
			User u = store.byDbid.get(ranked.get(i).getKey());
			if (i > 0)
				sb.append(',');
			sb.append("{\"dbid\":").append(jsonText(u.dbid))
					.append(",\"fn\":").append(jsonText(u.firstName))
					.append(",\"ln\":").append(jsonText(u.lastName))
					.append(",\"uid\":").append(jsonText(u.uid))
					.append(",\"fbid\":").append(jsonText(u.fbid))
					.append(",\"nat\":").append(jsonText(u.nat))
					.append(",\"c\":\"").append(ranked.get(i).getValue()).append('"')
					.append(",\"inv\":").append(jsonText("1".equals(u.invisible) ? "1" : "0"))
					.append(",\"pp\":\"0\"}");
		}
		return sb.append(']').toString();
	}

	// A JSON string literal; null is "".
	static String jsonText(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : (s == null ? "" : s).toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	// Ground photos, stubs/server/seed/photos/<groundId>.jpg (the files are PNG or JPEG data).
	static final java.io.File PHOTOS = new java.io.File(new java.io.File(System.getProperty(
			"jdk.launcher.sourcefile", "stubs/server/StandInServer.java")).getAbsoluteFile().getParentFile(), "seed/photos");

	// GET .../groundphotos/<groundId>.jpg: the photo, or 404 when there is none.
	Reply groundPhoto(Request req) {
		String name = req.path.substring(req.path.lastIndexOf('/') + 1);
		if (!req.path.endsWith("/groundphotos/" + name) || !name.matches("[0-9]+\\.jpg"))
			return notFound();
		return image(new java.io.File(PHOTOS, name));
	}

	// GET .../<clubId>.png (a club the app ships), .../b<type>.png (an earned badge) and
	// .../Badge_tom.png (a badge not earned yet), as the app asks for club logos and badge images
	// on several hosts. The art is missing, so each kind is one plain placeholder in seed/:
	// clublogo.png, badge.png, badge_empty.png. 404 for any other name.
	Reply logo(Request req) {
		String name = req.path.substring(req.path.lastIndexOf('/') + 1);
		String file = name.equals("Badge_tom.png") ? "badge_empty.png"
				: name.matches("b[0-9]+\\.png") ? "badge.png"
				: clubCountries().containsKey(name.substring(0, name.length() - 4)) ? "clublogo.png" : null;
		return file == null ? notFound() : image(new java.io.File(PHOTOS.getParentFile(), file));
	}

	// An image file (PNG or JPEG data) as the reply; 404 when it is missing.
	static Reply image(java.io.File f) {
		if (!f.isFile())
			return notFound();
		Reply r = new Reply();
		try {
			r.body = java.nio.file.Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			return notFound();
		}
		boolean png = r.body.length > 3 && r.body[1] == 'P' && r.body[2] == 'N' && r.body[3] == 'G';
		r.contentType = png ? "image/png" : "image/jpeg";
		return r;
	}

	// The clubs the app ships (src/main/res/raw/jclub, one club a line): club id -> country id.
	static final Map<String, String> CLUB_COUNTRY = new HashMap<>();

	static Map<String, String> clubCountries() {
		if (CLUB_COUNTRY.isEmpty()) {
			java.io.File f = new java.io.File(PHOTOS, "../../../../src/main/res/raw/jclub");
			java.util.regex.Pattern p = java.util.regex.Pattern.compile("\"([0-9]+)\":\\{\"countryID\":\"([0-9]+)\"");
			try {
				for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
					java.util.regex.Matcher m = p.matcher(line);
					if (m.find())
						CLUB_COUNTRY.put(m.group(1), m.group(2));
				}
			} catch (IOException e) {
				System.out.println("StandInServer: no club data at " + f);
			}
		}
		return CLUB_COUNTRY;
	}

	// The countries that have a No.1 supporter ranking, those with clubs:
	// "countryId:limit:count" entries joined by commas, limit the most rows a ranking shows (100),
	// count the number of that country's clubs seen in the stored visits.
	Reply rankCountries(Request req, User user) {
		Map<String, java.util.Set<String>> seen = new java.util.TreeMap<>();
		for (String country : clubCountries().values())
			seen.put(country, new java.util.HashSet<>());
		for (Visit v : store.visits)
			for (String club : new String[] { v.homeClubId, v.awayClubId })
				if (clubCountries().containsKey(club))
					seen.get(clubCountries().get(club)).add(club);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, java.util.Set<String>> e : seen.entrySet())
			sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append(":100:").append(e.getValue().size());
		return text(sb.toString());
	}

	// ---- clubs: supporters, No.1 supporters, news feeds, league tables ----

	// A national team's id as the visits keep it, "n" + its key; ClubActivity sends natno1 and
	// getselfranknat the key alone.
	static String natId(String id) {
		return id.startsWith("n") ? id : "n" + id;
	}

	// Who has seen each club (home or away) how often: club id -> (user dbid -> visits), the users
	// in the order of their first visit of that club. An invisible user counts only for
	// themselves (asker), as in the top 10 lists.
	Map<String, Map<String, Integer>> supporters(User asker) {
		Map<String, Map<String, Integer>> all = new HashMap<>();
		for (Visit v : store.visits) {
			User u = store.byDbid.get(v.userDbid);
			if (u == null || ("1".equals(u.invisible) && u != asker))
				continue;
			for (String club : new java.util.LinkedHashSet<>(java.util.Arrays.asList(v.homeClubId, v.awayClubId)))
				if (club != null && !club.isEmpty())
					all.computeIfAbsent(club, k -> new LinkedHashMap<>()).merge(v.userDbid, 1, Integer::sum);
		}
		return all;
	}

	// A club's No.1 supporter: the user with the most visits, the first to have seen it among
	// equals (as top10 orders them); null when nobody has seen it.
	static Map.Entry<String, Integer> no1(Map<String, Integer> counts) {
		Map.Entry<String, Integer> best = null;
		if (counts != null)
			for (Map.Entry<String, Integer> e : counts.entrySet())
				if (best == null || e.getValue() > best.getValue())
					best = e;
		return best;
	}

	// getselfrank (club) and getselfranknat (national team): the asking user's rank among the
	// supporters of clubID, 1 + the number of users with more visits (equal counts share a rank,
	// as ClubTop10Activity shows them); "0" when the user has not seen it.
	Reply selfRank(Request req, User user) {
		return text(rank(req.get("clubID"), user));
	}

	Reply selfRankNat(Request req, User user) {
		return text(rank(natId(req.get("clubID")), user));
	}

	String rank(String clubId, User user) {
		Map<String, Integer> counts = supporters(user).getOrDefault(clubId, new HashMap<>());
		Integer mine = counts.get(user.dbid);
		if (mine == null)
			return "0";
		int above = 0;
		for (int c : counts.values())
			if (c > mine)
				above++;
		return Integer.toString(above + 1);
	}

	// clubno1 (club) and natno1 (national team): the No.1 supporter of clubID as one JSON object
	// {"dbid","fn","ln","uid","fbid","nat","c","inv","pp"}, all values strings as in top10, "c"
	// the visits; "{}" when nobody has seen it.
	Reply clubNo1(Request req, User user) {
		return text(no1Json(req.get("clubID"), user));
	}

	Reply natNo1(Request req, User user) {
		return text(no1Json(natId(req.get("clubID")), user));
	}

	String no1Json(String clubId, User asker) {
		Map.Entry<String, Integer> best = no1(supporters(asker).get(clubId));
		if (best == null)
			return "{}";
		User u = store.byDbid.get(best.getKey());
		return "{\"dbid\":" + jsonText(u.dbid) + ",\"fn\":" + jsonText(u.firstName) + ",\"ln\":" + jsonText(u.lastName)
				+ ",\"uid\":" + jsonText(u.uid) + ",\"fbid\":" + jsonText(u.fbid) + ",\"nat\":" + jsonText(u.nat)
				+ ",\"c\":\"" + best.getValue() + "\",\"inv\":" + jsonText("1".equals(u.invisible) ? "1" : "0")
				+ ",\"pp\":\"0\"}";
	}

	// The No.1 supporters of the clubs the app ships (jclub), of one country or (countryId null)
	// of all: one row per club that anyone has seen, {user dbid, club id, visits}, most visits
	// first, equal counts by club id.
	java.util.List<String[]> no1Rows(String countryId, User asker) {
		Map<String, Map<String, Integer>> all = supporters(asker);
		java.util.List<String[]> rows = new java.util.ArrayList<>();
		for (Map.Entry<String, String> club : new java.util.TreeMap<>(clubCountries()).entrySet()) {
			if (countryId != null && !countryId.equals(club.getValue()))
				continue;
			Map.Entry<String, Integer> best = no1(all.get(club.getKey()));
			if (best != null)
				rows.add(new String[] { best.getKey(), club.getKey(), best.getValue().toString() });
		}
		rows.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
		return rows;
	}

	// A ranking as CountryRankActivity reads it: a JSON array of at most max rows
	// [{"dbid","fn","ln","uid","nat","clubdbid","count"}, ...], all values strings, "count" the
	// No.1 supporter's visits of the club. "[]" when there are none.
	String rankingJson(java.util.List<String[]> rows, int max) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < rows.size() && i < max; i++) {
			User u = store.byDbid.get(rows.get(i)[0]);
			sb.append(i > 0 ? "," : "").append("{\"dbid\":").append(jsonText(u.dbid))
					.append(",\"fn\":").append(jsonText(u.firstName))
					.append(",\"ln\":").append(jsonText(u.lastName))
					.append(",\"uid\":").append(jsonText(u.uid))
					.append(",\"nat\":").append(jsonText(u.nat))
					.append(",\"clubdbid\":").append(jsonText(rows.get(i)[1]))
					.append(",\"count\":").append(jsonText(rows.get(i)[2])).append('}');
		}
		return sb.append(']').toString();
	}

	// top100clbs: the 100 greatest No.1 supporters of all clubs.
	Reply top100Clubs(Request req, User user) {
		return text(rankingJson(no1Rows(null, user), 100));
	}

	// topcountryclbs: the No.1 supporters of countryID's clubs, at most limit rows (rankcountries
	// gives 100). The count that rankcountries gave, sent as max, is not needed: the rows are
	// counted anew.
	Reply topCountryClubs(Request req, User user) {
		return text(rankingJson(no1Rows(req.get("countryID"), user), Integer.parseInt(req.get("limit"))));
	}

	static final java.io.File TWITTER = new java.io.File(PHOTOS, "../twitter.txt");
	static final java.io.File LEAGUE_TABLES = new java.io.File(PHOTOS, "../leaguetables.txt");

	// The value for key in a seed file of "key|value" lines ('#' starts a comment); null when
	// there is none.
	static String seedValue(java.io.File f, String key) {
		try {
			for (String line : java.nio.file.Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int bar = line.indexOf('|');
				if (!line.startsWith("#") && bar > 0 && line.substring(0, bar).equals(key))
					return line.substring(bar + 1);
			}
		} catch (IOException e) {
			System.out.println("StandInServer: no seed at " + f);
		}
		return null;
	}

	// gettwitter: the news feed of clubID (a club id, or "n" + a national team's key) from the
	// seed's accounts (stubs/server/seed/twitter.txt), as the embedded timeline that ClubActivity
	// shows as HTML; "-" for a club without one.
	Reply twitter(Request req, User user) {
		String account = seedValue(TWITTER, req.get("clubID"));
		if (account == null)
			return text("-");
		return text("<a class=\"twitter-timeline\" href=\"https://twitter.com/" + account + "\">Posts by @" + account
				+ "</a> <script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>");
	}

	// getleaguetableurl: the table page of leagueID from the seed (stubs/server/seed/leaguetables.txt),
	// without a scheme, as WikipediaActivity takes it; "error" when the seed has none (ClubActivity
	// then opens nothing).
	Reply leagueTableUrl(Request req, User user) {
		String url = seedValue(LEAGUE_TABLES, req.get("leagueID"));
		return text(url == null ? "error" : url);
	}

	// FriendStats2Activity, my visits with a club: the asking user's visits of clubID (a club id;
	// for getuservisitscountry a national team's "n" + key) as home or away team, as stored, in
	// the form of getuservisitsground; "{}" when there are none.
	Reply userVisitsClub(Request req, User user) {
		return text(userVisitsOf(req.get("clubID"), user));
	}

	Reply userVisitsCountry(Request req, User user) {
		return text(userVisitsOf(natId(req.get("clubID")), user));
	}

	String userVisitsOf(String clubId, User user) {
		StringBuilder sb = new StringBuilder("{");
		for (Visit v : store.visits)
			if (v.userDbid.equals(user.dbid) && (clubId.equals(v.homeClubId) || clubId.equals(v.awayClubId)))
				sb.append(sb.length() > 1 ? "," : "").append(jsonText(v.dbid)).append(':').append(visitJson(v, ""));
		return sb.append('}').toString();
	}

	// ---- badges ----

	static final java.io.File BADGE_CATEGORIES = new java.io.File(PHOTOS, "../badgecategories.txt");

	// The categories of the seed, "type,text,grid[,rival1,rival2]" joined by ':'.
	Reply badgeCategories(Request req, User user) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String line : java.nio.file.Files.readAllLines(BADGE_CATEGORIES.toPath()))
				if (!line.isEmpty() && !line.startsWith("#"))
					sb.append(sb.length() > 0 ? ":" : "").append(line);
		} catch (IOException e) {
			return text("error");
		}
		return text(sb.toString());
	}

	// A user's badges (userid) as a JSON object keyed by number, each value the badge's JSON
	// object as a string; "{}" when there are none.
	Reply userBadges(Request req, User user) {
		java.util.List<String> list = store.badges.getOrDefault(req.get("userid"), new java.util.ArrayList<>());
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < list.size(); i++)
			sb.append(i > 0 ? "," : "").append('"').append(i).append("\":").append(jsonText(list.get(i)));
		return text(sb.append('}').toString());
	}

	// ---- badges earned ----

	// The leagues the app ships (src/main/res/raw/jleague, one league a line): id -> name.
	static final Map<String, String> LEAGUE_NAMES = new HashMap<>();

	static Map<String, String> leagueNames() {
		if (LEAGUE_NAMES.isEmpty()) {
			java.io.File f = new java.io.File(PHOTOS, "../../../../src/main/res/raw/jleague");
			java.util.regex.Pattern p = java.util.regex.Pattern.compile("\"([0-9]+)\":\\{\"countryID\":\"[0-9]+\",\"name\":\"((?:[^\"\\\\]|\\\\.)*)\"");
			try {
				for (String line : java.nio.file.Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					java.util.regex.Matcher m = p.matcher(line);
					if (m.find())
						LEAGUE_NAMES.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
				}
			} catch (IOException e) {
				System.out.println("StandInServer: no league data at " + f);
			}
		}
		return LEAGUE_NAMES;
	}

	// A JSON string value of the badge objects written by addBadge; "" when the key is absent.
	static String badgeField(String json, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	// Files a badge that the user earned at visit v (one of the user's visits), once for each
	// visit and type: the JSON object getuserbadges gives for it,
	// {"mv","date","type","data","league" (type 0, the league id's name),"text" (when not null),
	// "match"}, all strings, match being "yyyyMMdd%%groundId%%home%%away" (a team by its club id,
	// or "id|name" as the visit was sent for a national team or a club the user added). date is
	// yyyyMMdd.
	void addBadge(User user, Visit v, String date, String type, String data, String text) {
		java.util.List<String> list = store.badges.computeIfAbsent(user.dbid, k -> new java.util.ArrayList<>());
		for (String b : list)
			if (badgeField(b, "mv").equals(v.dbid) && badgeField(b, "type").equals(type))
				return;
		StringBuilder sb = new StringBuilder("{\"mv\":").append(jsonText(v.dbid))
				.append(",\"date\":").append(jsonText(date))
				.append(",\"type\":").append(jsonText(type))
				.append(",\"data\":").append(jsonText(data));
		if (type.equals("0"))
			sb.append(",\"league\":").append(jsonText(leagueNames().getOrDefault(data, "")));
		if (text != null)
			sb.append(",\"text\":").append(jsonText(text));
		String match = v.date.replaceAll("[^0-9]", "") + "%%" + v.groundId
				+ "%%" + (v.homeTeamName.isEmpty() ? v.homeClubId : v.homeTeamName)
				+ "%%" + (v.awayTeamName.isEmpty() ? v.awayClubId : v.awayTeamName);
		list.add(sb.append(",\"match\":").append(jsonText(match)).append('}').toString());
	}

	// The app, as a check-in earns a badge: matchVisitDBID, badgeType, badgeData (numbers). The
	// badge is dated today. "0" stored (or held already); "error" no such visit of the user, or
	// type or data no number.
	Reply storeBadge(Request req, User user) {
		Visit v = visit(req.get("matchVisitDBID"), user);
		if (v == null || !req.get("badgeType").matches("[0-9]+") || !req.get("badgeData").matches("[0-9]+"))
			return text("error");
		addBadge(user, v, java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE),
				req.get("badgeType"), req.get("badgeData"), null);
		return text("0");
	}

	// The app at its start, the badges it kept from an earlier start: oldbadges is
	// "yyyyMMdd:matchVisit:type:data" entries (or "matchVisit:type:data", dated today) joined by
	// commas. Each is stored as storebadge does; entries of no visit of the user, or with no
	// number, are left out. "0".
	Reply storeOldBadges(Request req, User user) {
		String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		for (String entry : req.get("oldbadges").split(",")) {
			String[] f = entry.split(":");
			if (f.length == 3)
				f = new String[] { today, f[0], f[1], f[2] };
			if (f.length != 4 || !f[0].matches("[0-9]{8}") || !f[2].matches("[0-9]+") || !f[3].matches("[0-9]+"))
				continue;
			Visit v = visit(f[1], user);
			if (v != null)
				addBadge(user, v, f[0], f[2], f[3], null);
		}
		return text("0");
	}

	// The badge statistics that addmatchvisit adds to its reply for a check-in (badgestats=1),
	// once visit v is stored: ":home,away", the number of the user's visits at which the home
	// and the away team played (either side), this one included; then, when the visit's
	// competition (its notes) names the text of a competition badge (grid 2 of the badge
	// categories), or its two teams are a derby's rivals (grid 3) in either order, and the user
	// does not hold that badge yet, "@type,header,competition,g" (g: the app takes the badge's
	// flag from the ground's country; a derby's competition is its name). That badge is stored,
	// dated today. One such badge a check-in, the first category that fits.
	String checkInStats(User user, Visit v) {
		int home = 0;
		int away = 0;
		for (Visit o : store.visits) {
			if (!o.userDbid.equals(user.dbid))
				continue;
			if (!v.homeClubId.isEmpty() && (v.homeClubId.equals(o.homeClubId) || v.homeClubId.equals(o.awayClubId)))
				home++;
			if (!v.awayClubId.isEmpty() && (v.awayClubId.equals(o.homeClubId) || v.awayClubId.equals(o.awayClubId)))
				away++;
		}
		String stats = ":" + home + "," + away;
		java.util.List<String> lines;
		try {
			lines = java.nio.file.Files.readAllLines(BADGE_CATEGORIES.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return stats;
		}
		String notes = v.notes == null ? "" : v.notes;
		next: for (String line : lines) {
			String[] c = line.split(",");
			boolean competition = c.length >= 3 && c[2].equals("2")
					&& notes.toLowerCase(Locale.ROOT).contains(c[1].toLowerCase(Locale.ROOT));
			boolean derby = c.length >= 5 && c[2].equals("3") && (c[3].equals(v.homeClubId) && c[4].equals(v.awayClubId)
					|| c[4].equals(v.homeClubId) && c[3].equals(v.awayClubId));
			if (line.startsWith("#") || !(competition || derby))
				continue;
			for (String b : store.badges.getOrDefault(user.dbid, new java.util.ArrayList<>()))
				if (badgeField(b, "type").equals(c[0]))
					continue next;
			String text = competition ? notes : c[1];
			addBadge(user, v, java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE), c[0], "0", text);
			return stats + "@" + c[0] + "," + ("Your first " + c[1] + " match!").replaceAll("[,@]", " ") + ","
					+ text.replaceAll("[,@]", " ") + ",g";
		}
		return stats;
	}

	// ---- nearby fixtures ----

	static final java.io.File FIXTURES = new java.io.File(PHOTOS, "../fixtures.txt");

	// The grounds the app ships (src/main/res/raw/jstadium, one ground a line):
	// ground id -> {latitude, longitude}.
	static final Map<String, double[]> GROUND_PLACES = new HashMap<>();

	static Map<String, double[]> groundPlaces() {
		if (GROUND_PLACES.isEmpty()) {
			java.io.File f = new java.io.File(PHOTOS, "../../../../src/main/res/raw/jstadium");
			java.util.regex.Pattern p = java.util.regex.Pattern.compile(
					"\"([0-9]+)\":\\{.*?\"lat\":\"(-?[0-9.]+)\",\"long\":\"(-?[0-9.]+)\"");
			try {
				for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
					java.util.regex.Matcher m = p.matcher(line);
					if (m.find())
						GROUND_PLACES.put(m.group(1), new double[] { Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) });
				}
			} catch (IOException e) {
				System.out.println("StandInServer: no ground data at " + f);
			}
		}
		return GROUND_PLACES;
	}

	// Metres between two points on the earth (haversine).
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// The seed's fixtures (stubs/server/seed/fixtures.txt), each placed on the server's current
	// date plus its day: {id, yyyyMMdd, kickoff, home, away, groundId, competition}.
	static java.util.List<String[]> fixtures() {
		java.util.List<String[]> list = new java.util.ArrayList<>();
		java.util.List<String> lines;
		try {
			lines = java.nio.file.Files.readAllLines(FIXTURES.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("StandInServer: no fixture seed at " + FIXTURES);
			return list;
		}
		java.time.LocalDate today = java.time.LocalDate.now();
		int n = 0;
		for (String line : lines) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("#") || f.length < 6)
				continue;
			String date = today.plusDays(Integer.parseInt(f[0])).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
			list.add(new String[] { "f" + (++n), date, f[1], f[2], f[3], f[4], f[5] });
		}
		return list;
	}

	// UserActivity at the session start: the fixtures on date (yyyyMMdd) at grounds within radius
	// metres of lat/long, nearest first, joined by "@@":
	// fixtureId|yyyyMMdd|kickoff|home|away|groundId|competition. "" when there are none; "error"
	// when lat, long or radius is no number.
	Reply nearbyFixtures(Request req, User user) {
		double lat, lon, radius;
		try {
			lat = Double.parseDouble(req.get("lat"));
			lon = Double.parseDouble(req.get("long"));
			radius = Double.parseDouble(req.get("radius"));
		} catch (NumberFormatException e) {
			return text("error");
		}
		java.util.List<String[]> near = new java.util.ArrayList<>();
		Map<String[], Double> distance = new HashMap<>();
		for (String[] fx : fixtures()) {
			double[] place = groundPlaces().get(fx[5]);
			if (!fx[1].equals(req.get("date")) || place == null)
				continue;
			double d = metres(lat, lon, place[0], place[1]);
			if (d <= radius) {
				near.add(fx);
				distance.put(fx, d);
			}
		}
		near.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
		StringBuilder sb = new StringBuilder();
		for (String[] fx : near) {
			if (sb.length() > 0)
				sb.append("@@");
			for (int i = 0; i < fx.length; i++)
				sb.append(i > 0 ? "|" : "").append(field(fx[i]).replace("@@", "@"));
		}
		return text(sb.toString());
	}

	// ---- tournaments, match search, profile, website ----

	// The tournament seed, stubs/server/seed/tournaments.txt (its format is described at its top):
	// editions with their matches, read once.
	static class Edition {
		int list;
		String name;
		String year;
		String host;
		String host2;
		final java.util.List<SeedMatch> matches = new java.util.ArrayList<>();
	}

	static class SeedMatch {
		String id;			// "t" + the M line's number in the file
		String date;		// yyyy-MM-dd
		String stage;
		String home;
		String away;
		String homeGoals;
		String awayGoals;
		String groundId;
		String groundName;
		String info;
		Edition edition;
	}

	static final java.io.File TOURNAMENTS = new java.io.File(new java.io.File(System.getProperty(
			"jdk.launcher.sourcefile", "stubs/server/StandInServer.java")).getAbsoluteFile().getParentFile(), "seed/tournaments.txt");

	java.util.List<Edition> editions;

	java.util.List<Edition> editions() {
		if (editions != null)
			return editions;
		editions = new java.util.ArrayList<>();
		java.util.List<String> lines;
		try {
			lines = java.nio.file.Files.readAllLines(TOURNAMENTS.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("StandInServer: no tournament seed at " + TOURNAMENTS);
			return editions;
		}
		Edition ed = null;
		int n = 0;
		for (String line : lines) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("T") && f.length >= 6) {
				ed = new Edition();
				ed.list = Integer.parseInt(f[1]);
				ed.name = f[2];
				ed.year = f[3];
				ed.host = f[4];
				ed.host2 = f[5];
				editions.add(ed);
			} else if (f[0].equals("M") && f.length >= 10 && ed != null) {
				SeedMatch m = new SeedMatch();
				m.id = "t" + (++n);
				m.date = f[1];
				m.stage = f[2];
				m.home = f[3].split(":")[0];
				m.away = f[4].split(":")[0];
				m.homeGoals = f[5];
				m.awayGoals = f[6];
				m.groundId = f[7];
				m.groundName = f[8];
				m.info = f[9];
				m.edition = ed;
				ed.matches.add(m);
			}
		}
		return editions;
	}

	// A match record as TournamentMatchActivity and MatchSearchActivity read it (records joined
	// by "@@"): id|yyyyMMdd|home|away|homeGoals|awayGoals|groundId|groundName|stage|competition|info.
	static String matchRecord(String id, String date, String home, String away, String hs, String as,
			String groundId, String groundName, String stage, String competition, String info) {
		String[] f = { id, date.replaceAll("[^0-9]", ""), home, away, hs, as, groundId, groundName, stage, competition, info };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.length; i++) {
			if (i > 0)
				sb.append('|');
			sb.append(field(f[i]).replace("@@", "@"));
		}
		return sb.toString();
	}

	static String seedRecord(SeedMatch m) {
		return matchRecord(m.id, m.date, m.home, m.away, m.homeGoals, m.awayGoals, m.groundId, m.groundName,
				m.stage, m.edition.name + " " + m.edition.year, m.info);
	}

	// TournamentListActivity: the editions of list wc (0-6), newest first, joined by "@@":
	// name|year|hostCountryId|secondHostCountryId. "" when there are none.
	Reply tournaments(Request req, User user) {
		java.util.List<Edition> eds = new java.util.ArrayList<>();
		for (Edition ed : editions())
			if (Integer.toString(ed.list).equals(req.get("wc")))
				eds.add(ed);
		eds.sort((a, b) -> Integer.parseInt(b.year) - Integer.parseInt(a.year));
		StringBuilder sb = new StringBuilder();
		for (Edition ed : eds) {
			if (sb.length() > 0)
				sb.append("@@");
			sb.append(field(ed.name)).append('|').append(ed.year).append('|').append(ed.host).append('|').append(ed.host2);
		}
		return text(sb.toString());
	}

	// TournamentMatchActivity: the matches of the edition name/year; with year 0, the finals of
	// every edition of that name. Match records joined by "@@"; "" when there are none.
	Reply tournamentMatches(Request req, User user) {
		String name = req.get("name");
		String year = req.get("year");
		StringBuilder sb = new StringBuilder();
		for (Edition ed : editions()) {
			if (!ed.name.equals(name) || !(year.equals("0") || ed.year.equals(year)))
				continue;
			for (SeedMatch m : ed.matches) {
				if (year.equals("0") && !m.stage.equals("5"))
					continue;
				if (sb.length() > 0)
					sb.append("@@");
				sb.append(seedRecord(m));
			}
		}
		return text(sb.toString());
	}

	// MatchSearchActivity: the matches in the given year at groundID, or with clubID as home or
	// away team: the seed's tournament matches and the matches of all users' stored visits, one
	// record per match (same day, ground and teams), oldest first. A visit's match has the id of
	// its first visit, stage 0, no competition (a visit's notes are its user's own) and no ground
	// name. A club that a user added is found only in that user's search.
	Reply matchSearch(Request req, User user) {
		String year = req.get("year");
		String groundId = req.get("groundID");
		String clubId = req.get("clubID");
		if (year.isEmpty() || (groundId.isEmpty() && clubId.isEmpty()))
			return text("");
		Map<String, String[]> found = new LinkedHashMap<>();	// key -> {date, record}
		for (Edition ed : editions())
			for (SeedMatch m : ed.matches) {
				if (!m.date.startsWith(year + "-"))
					continue;
				boolean hit = groundId.isEmpty() ? (clubId.equals(m.home) || clubId.equals(m.away)) : groundId.equals(m.groundId);
				if (hit)
					found.putIfAbsent(matchKey(m.date, m.groundId, m.home, m.away),
							new String[] { m.date, seedRecord(m) });
			}
		for (Visit v : store.visits) {
			if (v.date == null || !v.date.startsWith(year) || v.homeClubId == null || v.awayClubId == null
					|| v.homeClubId.isEmpty() || v.awayClubId.isEmpty())
				continue;
			if (!held(groundId, clubId, user, v))
				continue;
			String date = v.date.replaceAll("[^0-9]", "");
			if (date.length() != 8)
				continue;
			date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
			found.putIfAbsent(matchKey(v),
					new String[] { date, matchRecord(v.dbid, date, v.homeClubId, v.awayClubId, v.homeScore, v.awayScore,
							v.groundId, "", "0", "", "") });
		}
		java.util.List<String[]> list = new java.util.ArrayList<>(found.values());
		list.sort((a, b) -> a[0].compareTo(b[0]));
		StringBuilder sb = new StringBuilder();
		for (String[] r : list) {
			if (sb.length() > 0)
				sb.append("@@");
			sb.append(r[1]);
		}
		return text(sb.toString());
	}

	// EditProfileActivity: "0" updated (gUserPasswordHash only when sent), "1" the e-mail address
	// belongs to another user.
	Reply updateProfile(Request req, User u) {
		String email = req.get("gUserEmailAddress").trim();
		User other = store.byEmail(email);
		if (other != null && other != u)
			return text("1");
		if (isAddress(u.email) && store.byEmail(u.email) == u)
			store.byEmail.remove(u.email.toLowerCase(Locale.ROOT));
		u.email = email;
		if (isAddress(email))
			store.byEmail.put(email.toLowerCase(Locale.ROOT), u);
		u.firstName = req.get("gUserFirstName");
		u.lastName = req.get("gUserLastName");
		u.secretQuestion = question(req.get("gUserSecretQuestion"));
		u.answer = req.get("gUserAnswer");
		if (!req.get("gUserPasswordHash").isEmpty())
			u.passwordHash = req.get("gUserPasswordHash");
		u.nat = req.get("gUserNat");
		return text("0");
	}

	// WebsiteActivity: the app's website, one small page.
	Reply website(Request req) {
		Reply r = text("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Football grounds logbook</title></head>"
				+ "<body><h1>Football grounds logbook</h1><p>Keep a log of the football grounds you visit and the matches "
				+ "you see, complete leagues, and compare your grounds with your friends'.</p>"
				+ "<p>Feedback: feedback@mailbox.example</p></body></html>");
		r.contentType = "text/html; charset=UTF-8";
		return r;
	}

	// ---- settings: Facebook link, visibility, push token ----

	// SettingsActivity: links the Facebook id fbid to the user, who can then log in with it.
	// "0" stored; "1" the id is linked to another profile (nothing changes). The app ignores the reply.
	Reply storeFacebookId(Request req, User u) {
		String fbid = req.get("fbid").trim();
		User other = store.byFbid.get(fbid);
		if (fbid.isEmpty() || (other != null && other != u))
			return text("1");
		if (u.fbid != null)
			store.byFbid.remove(u.fbid);
		u.fbid = fbid;
		store.byFbid.put(fbid, u);
		return text("0");
	}

	// FBVisActivity: inv "1" makes the user invisible, anything else visible. "0".
	Reply setInv(Request req, User u) {
		u.invisible = req.get("inv").equals("1") ? "1" : "0";
		return text("0");
	}

	// The visits of the users that asker may see in a list of users: an invisible user is left
	// out of every list but their own.
	java.util.List<Visit> visible(java.util.List<Visit> vs, User asker) {
		java.util.List<Visit> shown = new java.util.ArrayList<>();
		for (Visit v : vs) {
			User u = store.byDbid.get(v.userDbid);
			if (u != null && (!"1".equals(u.invisible) || u == asker))
				shown.add(v);
		}
		return shown;
	}

	// RegistrationIntentService: the user's push token (token; version "a0" for this app).
	// "0" stored; the app keeps the token only on a reply of at most one character.
	Reply registerToken(Request req, User u) {
		u.pushToken = req.get("token");
		return text("0");
	}

	// ---- friends and news ----

	// Friendships (both ways) and pending friend requests (receiver's dbid -> senders' dbids,
	// oldest first), by user dbid. newsGiven: per user, the visit dbids that need not come as news
	// any more: given by getuserupdates3 already, or stored before the friendship began.
	final Map<String, java.util.Set<String>> friends = new HashMap<>();
	final Map<String, java.util.Set<String>> requestsTo = new HashMap<>();
	final Map<String, java.util.Set<String>> newsGiven = new HashMap<>();

	static java.util.Set<String> setOf(Map<String, java.util.Set<String>> m, String dbid) {
		return m.computeIfAbsent(dbid, k -> new java.util.LinkedHashSet<>());
	}

	// A user's visits, oldest entry first.
	java.util.List<Visit> visitsOf(String dbid) {
		java.util.List<Visit> vs = new java.util.ArrayList<>();
		for (Visit v : store.visits)
			if (v.userDbid.equals(dbid))
				vs.add(v);
		return vs;
	}

	// The grounds the app ships (src/main/res/raw/jstadium, one ground a line): ground id -> country id.
	static final Map<String, String> GROUND_COUNTRY = new HashMap<>();

	static Map<String, String> groundCountries() {
		if (GROUND_COUNTRY.isEmpty()) {
			java.io.File f = new java.io.File(PHOTOS, "../../../../src/main/res/raw/jstadium");
			java.util.regex.Pattern p = java.util.regex.Pattern.compile("\"([0-9]+)\":\\{\"countryID\":\"([0-9]+)\"");
			try {
				for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
					java.util.regex.Matcher m = p.matcher(line);
					if (m.find())
						GROUND_COUNTRY.put(m.group(1), m.group(2));
				}
			} catch (IOException e) {
				System.out.println("StandInServer: no ground data at " + f);
			}
		}
		return GROUND_COUNTRY;
	}

	// A field of a list the app takes apart at commas after dropping the quotes.
	static String listField(String s) {
		return s == null ? "" : s.replace(',', ' ').replace('"', ' ');
	}

	// AddFriendsActivity: the users whose username, e-mail address or "first last" name holds
	// searchString (ignoring case), as a JSON object keyed by number, each value the list
	// [dbid, first name, last name, username, e-mail]; "{}" when none match. Invisible users are
	// left out of everyone's searches but their own.
	Reply searchUsers(Request req, User user) {
		String s = req.get("searchString").trim().toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("{");
		int n = 0;
		for (User u : store.byDbid.values()) {
			String name = (u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT);
			if (s.isEmpty() || !(u.uid.toLowerCase(Locale.ROOT).contains(s) || u.email.toLowerCase(Locale.ROOT).contains(s)
					|| name.contains(s)) || ("1".equals(u.invisible) && u != user))
				continue;
			sb.append(n > 0 ? "," : "").append('"').append(n++).append("\":[");
			String[] f = { u.dbid, u.firstName, u.lastName, u.uid, u.email };
			for (int i = 0; i < f.length; i++)
				sb.append(i > 0 ? "," : "").append(jsonText(listField(f[i])));
			sb.append(']');
		}
		return text(sb.append('}').toString());
	}

	// OtherUserActivity and FriendsActivity: the profile of user bioID, a JSON object of strings:
	// fn, ln, loc, uid, fbid, nat, inv ("1" invisible); mc, gc, cc the numbers of visits, grounds
	// and the grounds' countries; g the grounds, {"groundId":"visits",...}; rank (see bestRank);
	// badgecount; pp "0" (the store keeps no pictures); last3 the three latest visits, newest first,
	// each "yyyyMMdd%%groundId%%home%%away%%h-a%%", joined by "@@" (the app drops the "@@" and reads
	// the first five fields). "{}" when there is no such user.
	Reply userBio(Request req, User user) {
		User u = store.byDbid.get(req.get("bioID"));
		if (u == null)
			return text("{}");
		java.util.List<Visit> vs = visitsOf(u.dbid);
		Map<String, Integer> grounds = new LinkedHashMap<>();
		java.util.Set<String> countries = new java.util.HashSet<>();
		for (Visit v : vs) {
			grounds.merge(v.groundId, 1, Integer::sum);
			if (groundCountries().containsKey(v.groundId))
				countries.add(groundCountries().get(v.groundId));
		}
		StringBuilder g = new StringBuilder("{");
		for (Map.Entry<String, Integer> e : grounds.entrySet())
			g.append(g.length() > 1 ? "," : "").append(jsonText(e.getKey())).append(":\"").append(e.getValue()).append('"');
		g.append('}');
		java.util.List<Visit> latest = new java.util.ArrayList<>(vs);
		java.util.Collections.reverse(latest);
		latest.sort((a, b) -> dateDigits(b.date).compareTo(dateDigits(a.date)));
		StringBuilder last3 = new StringBuilder();
		for (int i = 0; i < latest.size() && i < 3; i++) {
			Visit v = latest.get(i);
			last3.append(i > 0 ? "@@" : "").append(dateDigits(v.date)).append("%%").append(v.groundId).append("%%")
					.append(teamField(v.homeClubId, v.homeTeamName)).append("%%").append(teamField(v.awayClubId, v.awayTeamName)).append("%%")
					.append(score(v.homeScore)).append('-').append(score(v.awayScore)).append("%%");
		}
		String location = u.location == null || u.location.isEmpty() ? "null" : u.location;
		return text("{\"fn\":" + jsonText(u.firstName) + ",\"ln\":" + jsonText(u.lastName) + ",\"loc\":" + jsonText(location)
				+ ",\"uid\":" + jsonText(u.uid) + ",\"fbid\":" + jsonText(u.fbid) + ",\"nat\":" + jsonText(u.nat)
				+ ",\"inv\":" + jsonText("1".equals(u.invisible) ? "1" : "0") + ",\"mc\":\"" + vs.size() + "\",\"gc\":\""
				+ grounds.size() + "\",\"cc\":\"" + countries.size() + "\",\"g\":" + g + ",\"rank\":" + jsonText(bestRank(u.dbid))
				+ ",\"badgecount\":\"" + store.badges.getOrDefault(u.dbid, new java.util.ArrayList<>()).size()
				+ "\",\"pp\":\"0\",\"last3\":" + jsonText(last3.toString()) + "}");
	}

	static String dateDigits(String date) {
		return date == null ? "" : date.replaceAll("[^0-9]", "");
	}

	static String score(String s) {
		return s == null || !s.matches("[0-9]+") ? "0" : s;
	}

	// A team in a bio's last3: a club's id, or "id|name" as sent for a national team or a club
	// the user added.
	static String teamField(String id, String name) {
		return name != null && !name.isEmpty() ? name.replace("%%", "%") : id;
	}

	// The user's best place among the supporters of one club: for each club of the app's data the
	// user has seen, 1 + the number of users who have seen it more often; the lowest place wins,
	// then more visits, then the club seen first. "clubId,place"; "" when the user has seen none.
	String bestRank(String dbid) {
		Map<String, Map<String, Integer>> seen = new HashMap<>();	// club -> user -> visits
		for (Visit v : store.visits)
			for (String club : new String[] { v.homeClubId, v.awayClubId })
				if (club != null && clubCountries().containsKey(club))
					seen.computeIfAbsent(club, k -> new HashMap<>()).merge(v.userDbid, 1, Integer::sum);
		String best = "";
		int bestPlace = 0;
		int bestCount = 0;
		for (Visit v : visitsOf(dbid))
			for (String club : new String[] { v.homeClubId, v.awayClubId }) {
				if (club == null || !seen.containsKey(club))
					continue;
				int mine = seen.get(club).get(dbid);
				int place = 1;
				for (int c : seen.get(club).values())
					if (c > mine)
						place++;
				if (best.isEmpty() || place < bestPlace || (place == bestPlace && mine > bestCount)) {
					best = club;
					bestPlace = place;
					bestCount = mine;
				}
			}
		return best.isEmpty() ? "" : best + "," + bestPlace;
	}

	// OtherUserActivity: a friend request from the user to gFriendDBID. "1" stored (or already
	// pending); "0" no such user, the user themself, or friends already.
	Reply requestFriend(Request req, User user) {
		User f = store.byDbid.get(req.get("gFriendDBID"));
		if (f == null || f == user || setOf(friends, user.dbid).contains(f.dbid))
			return text("0");
		setOf(requestsTo, f.dbid).add(user.dbid);
		return text("1");
	}

	// ConfirmFriendActivity: accepts the request gFriendDBID sent the user; they are friends from
	// now on, and each one's visits stored so far are not news to the other. "1" done; "error" when
	// there is no such request (the app then says so).
	Reply confirmFriend(Request req, User user) {
		String f = req.get("gFriendDBID");
		if (!setOf(requestsTo, user.dbid).remove(f))
			return text("error");
		setOf(requestsTo, f).remove(user.dbid);
		setOf(friends, user.dbid).add(f);
		setOf(friends, f).add(user.dbid);
		for (Visit v : visitsOf(f))
			setOf(newsGiven, user.dbid).add(v.dbid);
		for (Visit v : visitsOf(user.dbid))
			setOf(newsGiven, f).add(v.dbid);
		return text("1");
	}

	// ConfirmFriendActivity: drops the request gFriendDBID sent the user. "1" dropped, "0" none.
	Reply declineFriend(Request req, User user) {
		return text(setOf(requestsTo, user.dbid).remove(req.get("gFriendDBID")) ? "1" : "0");
	}

	// OtherUserActivity: ends the friendship with gFriendDBID, or a request between the two either
	// way. "1" something ended, "0" nothing to end.
	Reply removeFriend(Request req, User user) {
		String f = req.get("gFriendDBID");
		boolean done = setOf(friends, user.dbid).remove(f);
		setOf(friends, f).remove(user.dbid);
		done |= setOf(requestsTo, user.dbid).remove(f);
		done |= setOf(requestsTo, f).remove(user.dbid);
		return text(done ? "1" : "0");
	}

	// A user in the friend sync's request lists: {"dbid","fn","ln","uid","email","fb"}.
	static String person(User u) {
		return "{\"dbid\":" + jsonText(u.dbid) + ",\"fn\":" + jsonText(u.firstName) + ",\"ln\":" + jsonText(u.lastName)
				+ ",\"uid\":" + jsonText(u.uid) + ",\"email\":" + jsonText(u.email) + ",\"fb\":" + jsonText(u.fbid) + "}";
	}

	// UserActivity at the session start (App.updateFriends): a JSON object with fReqReceived and
	// fReqSent, the pending requests to and from the user (arrays of person objects); friends,
	// the friends' entries "dbid|ts" (ts: their latest visit stored or changed; no "|ts" without
	// visits) and then the user's own dbid without a time (so the app's update string asks for
	// all the user's visits), joined by commas; fnat, "dbid|nat" joined by commas for those of
	// them with a nationality; uc1, "clubId,visits" for the club the user has seen most often, ""
	// when none.
	Reply syncFriends(Request req, User user) {
		StringBuilder received = new StringBuilder();
		for (String d : setOf(requestsTo, user.dbid))
			received.append(received.length() > 0 ? "," : "").append(person(store.byDbid.get(d)));
		StringBuilder sent = new StringBuilder();
		for (Map.Entry<String, java.util.Set<String>> e : requestsTo.entrySet())
			if (e.getValue().contains(user.dbid))
				sent.append(sent.length() > 0 ? "," : "").append(person(store.byDbid.get(e.getKey())));
		java.util.List<String> ids = new java.util.ArrayList<>(setOf(friends, user.dbid));
		StringBuilder entries = new StringBuilder();
		for (String d : ids) {
			String ts = "";
			for (Visit v : visitsOf(d))
				if (v.ts != null && v.ts.compareTo(ts) > 0)
					ts = v.ts;
			entries.append(d).append(ts.isEmpty() ? "" : "|" + ts).append(',');
		}
		ids.add(user.dbid);
		entries.append(user.dbid);
		StringBuilder nats = new StringBuilder();
		for (String d : ids) {
			User u = store.byDbid.get(d);
			if (u.nat != null && !u.nat.isEmpty())
				nats.append(nats.length() > 0 ? "," : "").append(d).append('|').append(field(u.nat).replace(',', ' '));
		}
		Map<String, Integer> clubs = new LinkedHashMap<>();
		for (Visit v : visitsOf(user.dbid))
			for (String club : new String[] { v.homeClubId, v.awayClubId })
				if (club != null && clubCountries().containsKey(club))
					clubs.merge(club, 1, Integer::sum);
		String uc1 = "";
		int most = 0;
		for (Map.Entry<String, Integer> e : clubs.entrySet())
			if (e.getValue() > most) {
				most = e.getValue();
				uc1 = e.getKey() + "," + most;
			}
		return text("{\"fReqReceived\":[" + received + "],\"fReqSent\":[" + sent + "],\"friends\":"
				+ jsonText(entries.toString()) + ",\"fnat\":" + jsonText(nats.toString()) + ",\"uc1\":" + jsonText(uc1) + "}");
	}

	// UserActivity, after a sync that named friends the app did not know (App.addFriendDetails):
	// the user's friends as a JSON object keyed by number, each {"DBID","fn","ln","uid","email",
	// "fb","pp"} ("pp" "0": the store keeps no pictures); "{}" when none.
	Reply friendDetails(Request req, User user) {
		StringBuilder sb = new StringBuilder("{");
		int n = 0;
		for (String d : setOf(friends, user.dbid)) {
			User u = store.byDbid.get(d);
			sb.append(n > 0 ? "," : "").append('"').append(n++).append("\":{\"DBID\":").append(jsonText(u.dbid))
					.append(",\"fn\":").append(jsonText(u.firstName)).append(",\"ln\":").append(jsonText(u.lastName))
					.append(",\"uid\":").append(jsonText(u.uid)).append(",\"email\":").append(jsonText(u.email))
					.append(",\"fb\":").append(jsonText(u.fbid)).append(",\"pp\":\"0\"}");
		}
		return text(sb.append('}').toString());
	}

	// ---- match visits ----

	int nextVisit = 1;

	// A visit's team as the app knows it: the club id sent, or for a national team or a club the
	// user added (sent as id "0"), the id part of the "id|name" sent as its name.
	static String teamId(String id, String name) {
		if (!id.equals("0"))
			return id;
		int bar = name.indexOf('|');
		return bar > 0 ? name.substring(0, bar) : "";
	}

	// Fills v from an addmatchvisit or updatematchvisit form (matchDate yyyyMMdd); false, leaving v
	// as it was, when the ground, a team, the date or a score is missing.
	static boolean fillVisit(Visit v, Request req) {
		String date = req.get("matchDate");
		String home = teamId(req.get("homeTeamID"), req.get("homeTeamName"));
		String away = teamId(req.get("awayTeamID"), req.get("awayTeamName"));
		if (req.get("groundID").isEmpty() || home.isEmpty() || away.isEmpty() || !date.matches("[0-9]{8}")
				|| !req.get("homeScore").matches("[0-9]+") || !req.get("awayScore").matches("[0-9]+"))
			return false;
		v.groundId = req.get("groundID");
		v.homeClubId = home;
		v.awayClubId = away;
		v.homeTeamName = req.get("homeTeamID").equals("0") ? req.get("homeTeamName") : "";
		v.awayTeamName = req.get("awayTeamID").equals("0") ? req.get("awayTeamName") : "";
		v.date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
		v.homeScore = req.get("homeScore");
		v.awayScore = req.get("awayScore");
		v.attendance = req.get("attendance");
		v.notes = req.get("notes");
		v.ts = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
		return true;
	}

	// One match: the same day, ground and teams.
	static String matchKey(String date, String groundId, String home, String away) {
		return date + "/" + groundId + "/" + home + "/" + away;
	}

	// A team in a key: a club that a user added ("a" + that user's own number) is that user's own.
	static String keyTeam(String userDbid, String team) {
		return team != null && team.contains("a") ? userDbid + ":" + team : team;
	}

	static String matchKey(Visit v) {
		return matchKey(v.date, v.groundId, keyTeam(v.userDbid, v.homeClubId), keyTeam(v.userDbid, v.awayClubId));
	}

	// A match's id: the seed's id for a tournament match, else the id of its first stored visit
	// (as matchsearch gives it).
	String matchId(String key) {
		for (Edition ed : editions())
			for (SeedMatch m : ed.matches)
				if (key.equals(matchKey(m.date, m.groundId, m.home, m.away)))
					return m.id;
		for (Visit v : store.visits)
			if (key.equals(matchKey(v)))
				return v.dbid;
		return "";
	}

	// The match that an id names, a match's id or a visit's id; null when none.
	String keyOf(String id) {
		for (Edition ed : editions())
			for (SeedMatch m : ed.matches)
				if (m.id.equals(id))
					return matchKey(m.date, m.groundId, m.home, m.away);
		Visit v = visit(id, null);
		return v == null ? null : matchKey(v);
	}

	// The stored visit with that id, of that user unless user is null.
	Visit visit(String id, User user) {
		for (Visit v : store.visits)
			if (v.dbid.equals(id) && (user == null || v.userDbid.equals(user.dbid)))
				return v;
		return null;
	}

	// MatchActivity, MatchViewActivity: a new visit, "visitId|matchId"; "error" when the form
	// is incomplete.
	Reply addMatchVisit(Request req, User user) {
		Visit v = new Visit();
		if (!fillVisit(v, req))
			return text("error");
		v.dbid = Integer.toString(nextVisit++);
		v.userDbid = user.dbid;
		store.visits.add(v);
		String reply = v.dbid + "|" + matchId(matchKey(v));
		// A check-in at a nearby fixture (NearbyFixturesActivity) asks for the badge statistics.
		if (req.get("badgestats").equals("1"))
			reply += checkInStats(user, v);
		return text(reply);
	}

	// MatchActivity: the user's visit matchVisitID takes the form's values, "visitId|matchId";
	// "error" when it is not the user's visit or the form is incomplete.
	Reply updateMatchVisit(Request req, User user) {
		Visit v = visit(req.get("matchVisitID"), user);
		if (v == null || !fillVisit(v, req))
			return text("error");
		return text(v.dbid + "|" + matchId(matchKey(v)));
	}

	// MatchActivity, MatchViewActivity: "0" the user's visit matchVisitID is deleted (the app
	// takes any reply of at most one character as done); "error" when it is not the user's.
	Reply deleteMatchVisit(Request req, User user) {
		Visit v = visit(req.get("matchVisitID"), user);
		if (v == null)
			return text("error");
		store.visits.remove(v);
		return text("0");
	}

	// A visit as GroundhopperApplication.parseMatchDBRecord reads it, after the fields in head:
	// "homeTeam" is the club id, or "0" with "homeTeamName" "id|name"; "date" is yyyyMMdd.
	static String visitJson(Visit v, String head) {
		boolean homeNamed = v.homeTeamName != null && !v.homeTeamName.isEmpty();
		boolean awayNamed = v.awayTeamName != null && !v.awayTeamName.isEmpty();
		return "{" + head + "\"mvDBID\":" + jsonText(v.dbid)
				+ ",\"date\":" + jsonText(v.date == null ? "" : v.date.replace("-", ""))
				+ ",\"ground\":" + jsonText(v.groundId)
				+ ",\"homeTeam\":" + jsonText(homeNamed ? "0" : v.homeClubId)
				+ ",\"homeTeamName\":" + jsonText(v.homeTeamName)
				+ ",\"awayTeam\":" + jsonText(awayNamed ? "0" : v.awayClubId)
				+ ",\"awayTeamName\":" + jsonText(v.awayTeamName)
				+ ",\"homeScore\":" + jsonText(v.homeScore)
				+ ",\"awayScore\":" + jsonText(v.awayScore)
				+ ",\"att\":" + jsonText(v.attendance)
				+ ",\"notes\":" + jsonText(v.notes)
				+ ",\"ts\":" + jsonText(v.ts) + "}";
	}

	// MatchListActivity: the visits of user gFriendDBID (the asking user's own or a friend's) at
	// groundID, oldest first, as a JSON object keyed by visit id; "{}" when there are none.
	Reply userVisitsGround(Request req, User user) {
		StringBuilder sb = new StringBuilder("{");
		for (Visit v : store.visits)
			if (v.userDbid.equals(req.get("gFriendDBID")) && v.groundId.equals(req.get("groundID")))
				sb.append(sb.length() > 1 ? "," : "").append(jsonText(v.dbid)).append(':').append(visitJson(v, ""));
		return text(sb.append('}').toString());
	}

	// MatchViewActivity, who else was there (othermv: mvDBID is the user's visit; othermvandre: a
	// match's id; othermvpk: at a match, either): the users with a visit to that match, the asking
	// user too (the app leaves itself out). With onlyNumber=1 their number, else a JSON array
	// [{"dbid","fn","ln","uid","nat","fbid"}], oldest visit first.
	Reply otherVisitors(Request req, User user) {
		String key = keyOf(req.get("mvDBID"));
		java.util.List<User> users = new java.util.ArrayList<>();
		for (Visit v : store.visits) {
			User u = store.byDbid.get(v.userDbid);
			if (key != null && u != null && !users.contains(u) && key.equals(matchKey(v)))
				users.add(u);
		}
		if (req.get("onlyNumber").equals("1"))
			return text(Integer.toString(users.size()));
		StringBuilder sb = new StringBuilder("[");
		for (User u : users)
			sb.append(sb.length() > 1 ? "," : "").append("{\"dbid\":").append(jsonText(u.dbid))
					.append(",\"fn\":").append(jsonText(u.firstName))
					.append(",\"ln\":").append(jsonText(u.lastName))
					.append(",\"uid\":").append(jsonText(u.uid))
					.append(",\"nat\":").append(jsonText(u.nat))
					.append(",\"fbid\":").append(jsonText(u.fbid)).append('}');
		return text(sb.append(']').toString());
	}

	// The years, newest first and joined by spaces, in which the server holds matches (the seed's
	// tournament matches and all users' visits) at groundId, or else with clubId as home or away
	// team (a club that the user added: in the user's own visits only); "" when none.
	String heldYears(String groundId, String clubId, User user) {
		java.util.TreeSet<String> years = new java.util.TreeSet<>(java.util.Comparator.reverseOrder());
		for (Edition ed : editions())
			for (SeedMatch m : ed.matches)
				if (held(groundId, clubId, m.groundId, m.home, m.away))
					years.add(m.date.substring(0, 4));
		for (Visit v : store.visits)
			if (v.date != null && v.date.length() >= 4 && held(groundId, clubId, user, v))
				years.add(v.date.substring(0, 4));
		return String.join(" ", years);
	}

	// Visit v, as the user asks for groundId or clubId: a club that a user added is that user's own.
	static boolean held(String groundId, String clubId, User user, Visit v) {
		return held(groundId, keyTeam(user.dbid, clubId), v.groundId, keyTeam(v.userDbid, v.homeClubId),
				keyTeam(v.userDbid, v.awayClubId));
	}

	static boolean held(String groundId, String clubId, String g, String home, String away) {
		if (!groundId.isEmpty())
			return groundId.equals(g);
		return !clubId.isEmpty() && (clubId.equals(home) || clubId.equals(away));
	}

	// GroundLogoActivity, GroundActivity: the years of the matches at groundID.
	Reply checkMatches(Request req, User user) {
		return text(heldYears(req.get("groundID"), "", user));
	}

	// ClubActivity: the years of the matches of club clubID.
	Reply checkMatchesClub(Request req, User user) {
		return text(heldYears("", req.get("clubID"), user));
	}

	// ClubActivity: the years of the matches of a national team (clubID without its "n").
	Reply checkMatchesCountry(Request req, User user) {
		return text(req.get("clubID").isEmpty() ? "" : heldYears("", "n" + req.get("clubID"), user));
	}

	// getuserupdates3: UserActivity at a new session sends "friends", the app's getUpdateString
	// ("dbid|ts" entries joined by ','); NewsActivity sends none. The reply is a JSON object keyed
	// by visit id of match records, each {"fid": whose visit, then the fields of
	// getuservisitsground}; "{}" when there are none:
	// - for the asking user's own entry, the user's visits stored or changed after ts (all of them
	//   when ts is empty);
	// - for a friend's entry, that friend's visits stored or changed after ts that are news to the
	//   user; without "friends", all the friends' visits that are news to the user. News: not
	//   given before and stored after the friendship began. These records also carry del "0" and
	//   ugc, the friend's visits at that ground up to this one ("1": a new ground).
	// No other record kinds (the app's messages, records without fid) come from this store.
	Reply userUpdates(Request req, User user) {
		Map<String, String> since = new HashMap<>();
		for (String entry : req.get("friends").split(",")) {
			String[] f = entry.split("\\|", -1);
			since.put(f[0], f.length > 1 ? f[1] : "");
		}
		StringBuilder sb = new StringBuilder("{");
		if (since.containsKey(user.dbid))
			for (Visit v : store.visits)
				if (v.userDbid.equals(user.dbid) && v.ts != null && (since.get(user.dbid).isEmpty() || v.ts.compareTo(since.get(user.dbid)) > 0))
					sb.append(sb.length() > 1 ? "," : "").append(jsonText(v.dbid)).append(':')
							.append(visitJson(v, "\"fid\":" + jsonText(user.dbid) + ","));
		java.util.Set<String> mine = setOf(friends, user.dbid);
		java.util.Set<String> given = setOf(newsGiven, user.dbid);
		Map<String, Integer> atGround = new HashMap<>();	// friend dbid + "/" + ground id -> visits
		for (Visit v : store.visits) {
			int ugc = atGround.merge(v.userDbid + "/" + v.groundId, 1, Integer::sum);
			String after = req.get("friends").isEmpty() ? "" : since.get(v.userDbid);
			if (!mine.contains(v.userDbid) || after == null || (!after.isEmpty() && (v.ts == null || v.ts.compareTo(after) <= 0))
					|| !given.add(v.dbid))
				continue;
			sb.append(sb.length() > 1 ? "," : "").append(jsonText(v.dbid)).append(':').append(visitJson(v,
					"\"fid\":" + jsonText(v.userDbid) + ",\"del\":\"0\",\"ugc\":\"" + ugc + "\","));
		}
		return text(sb.append('}').toString());
	}

	// ---- grounds: photo credits, addresses, the No.1 groundhopper, match years, updates ----

	// The lines of the seed file stubs/server/seed/<name>, without comment lines ("#") and empty lines.
	static java.util.List<String> seedLines(String name) {
		java.util.List<String> lines = new java.util.ArrayList<>();
		try {
			for (String line : java.nio.file.Files.readAllLines(new java.io.File(PHOTOS.getParentFile(), name).toPath(),
					StandardCharsets.UTF_8))
				if (!line.isEmpty() && !line.startsWith("#"))
					lines.add(line);
		} catch (IOException e) {
			System.out.println("StandInServer: no seed " + name);
		}
		return lines;
	}

	// The '|' fields of the seed line whose first field is groundId; null when there is none.
	static String[] seedRow(String name, String groundId) {
		for (String line : seedLines(name)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals(groundId))
				return f;
		}
		return null;
	}

	// GroundLogoActivity: the credit of groundID's photo (seed/credits.txt; "--" first marks a link);
	// "" when there is none.
	Reply imgAttr(Request req, User user) {
		String[] f = seedRow("credits.txt", req.get("groundID"));
		return text(f == null ? "" : f[1]);
	}

	// GroundLogoActivity: "address|Wikipedia link" of groundID (seed/extrainfo.txt), the address
	// alone when there is no link; "" when the seed has nothing on the ground.
	Reply extraInfo(Request req, User user) {
		String[] f = seedRow("extrainfo.txt", req.get("groundID"));
		if (f == null)
			return text("");
		return text(f[2].isEmpty() ? f[1] : f[1] + "|" + f[2]);
	}

	// GroundLogoActivity: the No.1 groundhopper of groundID, the user with the most stored visits
	// there (equal counts: the first to visit), as a JSON object of strings:
	// {"dbid","fn","ln","fbid","uid","c" (that user's visits there),"ct" (the number of users with
	// visits there),"inv","pp"}. "" when nobody has a visit there.
	Reply gh1(Request req, User user) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Visit v : visible(store.visits, user))
			if (v.groundId.equals(req.get("groundID")))
				counts.merge(v.userDbid, 1, Integer::sum);
		String first = null;
		for (Map.Entry<String, Integer> e : counts.entrySet())
			if (first == null || e.getValue() > counts.get(first))
				first = e.getKey();
		if (first == null)
			return text("");
		User u = store.byDbid.get(first);
		return text("{\"dbid\":" + jsonText(u.dbid) + ",\"fn\":" + jsonText(u.firstName) + ",\"ln\":" + jsonText(u.lastName)
				+ ",\"fbid\":" + jsonText(u.fbid) + ",\"uid\":" + jsonText(u.uid) + ",\"c\":\"" + counts.get(first)
				+ "\",\"ct\":\"" + counts.size() + "\",\"inv\":" + jsonText("1".equals(u.invisible) ? "1" : "0")
				+ ",\"pp\":\"0\"}");
	}

	// UserActivity at the session start: the ground updates past the app's stored index (seed/
	// groundupdates.txt) as one JSON object, ground id -> that ground's JSON as a string, oldest
	// first; "" when there are none.
	Reply groundUpdates(Request req, User user) {
		int index = Integer.parseInt(req.get("index"));
		StringBuilder sb = new StringBuilder();
		for (String line : seedLines("groundupdates.txt")) {
			String[] f = line.split("\\|", 3);
			if (Integer.parseInt(f[0]) > index)
				sb.append(sb.length() > 0 ? "," : "").append(jsonText(f[1])).append(':').append(jsonText(f[2]));
		}
		return text(sb.length() == 0 ? "" : "{" + sb + "}");
	}

	// UserActivity at the session start: the league updates past the app's stored index (seed/
	// leagueupdates.txt), joined by "@@", oldest first; "" when there are none.
	Reply leagueUpdates(Request req, User user) {
		int index = Integer.parseInt(req.get("index"));
		StringBuilder sb = new StringBuilder();
		for (String line : seedLines("leagueupdates.txt"))
			if (Integer.parseInt(line.substring(0, line.indexOf(','))) > index)
				sb.append(sb.length() > 0 ? "@@" : "").append(line);
		return text(sb.toString());
	}

	// ---- HTTP ----

	void serve(HttpExchange ex) throws IOException {
		Request req = new Request();
		req.method = ex.getRequestMethod();
		req.host = ex.getRequestHeaders().getFirst("Host");
		req.path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			parseForm(query, req.params);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), req.params);

		String name = req.path;
		while (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		name = name.substring(name.lastIndexOf('/') + 1);

		if (down.contains(name)) {
			System.out.println(req.method + " " + req.host + req.path + " -> down, closed without a reply");
			ex.close();
			return;
		}
		Route route = routes.get(name);
		if (route == null && name.endsWith(".jpg"))
			route = this::groundPhoto;
		if (route == null && name.endsWith(".png"))
			route = this::logo;
		Reply reply;
		try {
			synchronized (store) {
				reply = route == null ? notFound() : route.handle(req);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply();
			reply.status = 500;
		}
		log(req, reply);

		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		if (reply.body.length == 0) {
			ex.sendResponseHeaders(reply.status, -1);
		} else {
			ex.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
		ex.close();
	}

	static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void log(Request req, Reply reply) {
		StringBuilder sb = new StringBuilder();
		sb.append(req.method).append(' ').append(req.host).append(req.path);
		for (Map.Entry<String, String> p : req.params.entrySet()) {
			String v = p.getKey().toLowerCase(Locale.ROOT).contains("password") ? "***" : p.getValue();
			sb.append(' ').append(p.getKey()).append('=').append(v);
		}
		sb.append(" -> ").append(reply.status);
		if (reply.contentType.startsWith("text/")) {
			String s = new String(reply.body, StandardCharsets.UTF_8);
			if (s.length() > 100)
				s = s.substring(0, 100) + "...";
			sb.append(" \"").append(s).append('"');
		} else {
			sb.append(' ').append(reply.body.length).append(" bytes");
		}
		System.out.println(sb);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/StandInServer.java KEYSTORE.p12 [PASSWORD]");
			System.exit(2);
		}
		char[] password = (args.length > 1 ? args[1] : "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		StandInServer server = new StandInServer();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http;
		HttpsServer https;
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		} catch (BindException e) {
			System.out.println("StandInServer: 127.0.0.1:80 is taken; another stand-in server is running. Exiting.");
			return;
		}
		try {
			https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		} catch (BindException e) {
			http.stop(0);
			System.out.println("StandInServer: 127.0.0.1:443 is taken; another stand-in server is running. Exiting.");
			return;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", server::serve);
		https.createContext("/", server::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		https.setExecutor(Executors.newCachedThreadPool());
		http.start();
		https.start();
		System.out.println("StandInServer: listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
	}
}
