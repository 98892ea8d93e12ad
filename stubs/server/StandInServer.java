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
	}

	static class Store {
		final Map<String, User> byDbid = new LinkedHashMap<>();
		final Map<String, User> byUid = new HashMap<>();	// key: uid in lower case
		final Map<String, User> byEmail = new HashMap<>();	// key: e-mail in lower case
		final Map<String, User> byFbid = new HashMap<>();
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

	StandInServer() {
		routes.put("adduser", this::addUser);
		routes.put("adduserfree", this::addUser);
		routes.put("emailexists", this::emailExists);
		routes.put("profileexists", this::profileExists);
		routes.put("resetpassword", this::resetPassword);
		routes.put("checkfbid", this::checkFbid);
		routes.put("createfbuser", this::createFbUser);
		routes.put("login", this::login);
	}

	// For every route that receives gUserDBID and gSID: the sid must be that user's current one,
	// or the reply is the app's authentication error.
	Route authed(UserRoute route) {
		return req -> {
			User u = store.byDbid.get(req.get("gUserDBID"));
			if (u == null || u.sid == null || !u.sid.equals(req.get("gSID")))
				return text(AUTH_ERROR);
			return route.handle(req, u);
		};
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

		Route route = routes.get(name);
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
