// Stand-in for the platform API server the jp.synotia.sdk SDK talks to (test use only, not the real service).
// This file: every API path and web page the app's jobs use, on state kept in memory, so that what a call writes
// is what later calls read. Transport, JSON, crypto and images are in Server.java.
package platformstub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import platformstub.Server.ApiError;
import platformstub.Server.Req;
import platformstub.Server.Res;

import static platformstub.Server.Json.obj;
import static platformstub.Server.enc;
import static platformstub.Server.esc;
import static platformstub.Server.hex;

final class Api {
	// ---------------------------------------------------------------- constants
	static final long TOKEN_TTL = 30L * 86400;
	static final String SCHEME = "com.calvotor.sonicdashclub.party", SMS_CODE = "1234";
	static final int QUICK_WAIT = 30, MAX_PLAZAS = 10;

	/** id, name, type, outline, default max players, time limits, default time limit, default flag, target, player counts. */
	static final String[][] RULES = {
		{ "1", "Score ranking", "ranking", "The best score in the time limit wins.", "10", "3600,86400,259200", "86400", "1", "0", "2,3,4,5,10" },
		{ "2", "Raid", "raid", "Everyone adds up scores to reach the target score.", "10", "3600,86400,259200", "86400", "0", "0", "2,5,10" },
		{ "3", "One chance", "onechance", "Each player has a single try.", "5", "3600,86400", "3600", "0", "2", "2,3,4,5" },
		{ "4", "Match", "match", "One against one.", "2", "600,3600", "600", "0", "1", "2" },
	};
	static final String[] FEATURES = { "", "Beginners welcome", "Experts only", "Just for fun", "Serious play", "Anyone welcome" };
	static final long RAID_TARGET = 10000;

	// ---------------------------------------------------------------- state
	static final class User {
		String sid, uid, verify, nick, icon, mail, pass, phone, country, pendPhone, pendCountry, comment = "", lastRedirect;
		long created, lastAccess, pendAt;
		boolean nickSet, agreed;
		TimeZone tz = TimeZone.getDefault();
		final int[] guide = new int[4]; // disp_guide_hiroba, disp_guide_hiroba_list, disp_guide_friend, end_tutorial
		final Map<String, Integer> set = new LinkedHashMap<>();
		final Map<String, String[]> gameUser = new HashMap<>(); // game_id -> {guid, game_user_name}
		final Set<String> games = new LinkedHashSet<>();
		final Map<String, Integer> gameDisp = new HashMap<>();
		final Map<String, Long> friends = new LinkedHashMap<>(); // square_id -> since
		final Set<String> hidden = new HashSet<>(), blocked = new HashSet<>();
		final Map<String, String> popupOff = new HashMap<>(); // popup_id -> day it is off
	}
	static final class Code { String sid, client, ruri, nonce; long at; }
	static final class Tok { String sid, client; long exp, authTime; }
	static final class FReq { String from, to; long at; }
	static final class Notice { long id, at; String to, from, type, hid = "", gid; boolean read; }
	static final class Mem { String st, inviter; long score, at; }
	static final class Plaza {
		String id, name, gid, rule, admin, pub, icon;
		int feature, min, max, timelimit;
		boolean approval, bbs, quick, deleted, ended;
		double lat, lng;
		long created, start, waitUntil;
		final Map<String, Mem> mem = new LinkedHashMap<>();
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> devices = new LinkedHashMap<>(); // uid -> square_id
	final Map<String, Code> codes = new HashMap<>();
	final Map<String, Tok> access = new HashMap<>(), refresh = new HashMap<>();
	final Map<String, String> secrets = new HashMap<>(); // client_id -> client_secret
	final List<FReq> freqs = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	final Map<String, Plaza> plazas = new LinkedHashMap<>();
	final Set<String> games = new LinkedHashSet<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	final List<String[]> reports = new ArrayList<>();
	final long started = System.currentTimeMillis();
	long seq = 100000, nseq = 0, pseq = 0, upseq = 0;
	TimeZone tz = TimeZone.getDefault();

	static long now() { return System.currentTimeMillis(); }

	static ApiError err(int code, String msg) { return new ApiError(400, code, msg); }

	// ---------------------------------------------------------------- dispatch
	Res handle(Req r) throws ApiError {
		tz = TimeZone.getDefault();
		String p = r.path;
		if (p.startsWith("/img/")) return image(p);
		if (p.startsWith("/web/") || p.startsWith("/api/pages/") || p.equals("/api/policies/terms") || p.equals("/api/policies/privacy")) {
			try { return web(r); } catch (ApiError e) { return page(e.status, "Error", "<p>" + esc(e.getMessage()) + " (" + e.code + ")</p>"); }
		}
		switch (p) {
			case "/api/account/uid": return uid();
			case "/api/account/checkdevice": return checkDevice(r);
			case "/api/authorize": return authorize(r);
			case "/api/token": return token(r);
			default:
		}
		if (!p.startsWith("/api/")) throw new ApiError(404, 1000, "not found: " + p);
		User u = auth(r);
		tz = u.tz;
		String gid = r.get("game_id");
		if (gid != null && !gid.isEmpty() && !p.equals("/api/game")) { games.add(gid); u.games.add(gid); }
		Object out = api(p, r, u);
		if (out == null) throw new ApiError(404, 1000, "unknown API path: " + p);
		return out instanceof Res ? (Res) out : Res.json(out);
	}

	Object api(String p, Req r, User u) throws ApiError {
		switch (p) {
			case "/api/userprofile": return profile(r, u);
			case "/api/userprofile/setting": return profileSetting(r, u);
			case "/api/userprofile/icon/upload": return iconUpload(r, u);
			case "/api/usersetting": return settings(u);
			case "/api/usergame/setting": return gameSetting(r, u);
			case "/api/tutorial/guide": return tutorial(u);
			case "/api/tutorial/guide/update": return tutorialUpdate(r, u);
			case "/api/policies/terms/userstatus": return obj("square_id", u.sid, "agreement", u.agreed ? 1 : 0, "terms", TERMS);
			case "/api/policies/terms/agree": u.agreed = flag(r.req("agreement")); return obj();
			case "/api/friend/list": return friendList(r, u);
			case "/api/friend/list/approval": return approvalList(r, u);
			case "/api/friend/list/hiroba": return friendsForPlaza(r, u);
			case "/api/friend/search": return search(r, u);
			case "/api/friend/request": return friendRequest(r, u);
			case "/api/friend/approval": return friendReply(r, u, true);
			case "/api/friend/deny": return friendReply(r, u, false);
			case "/api/friend/approval/direct": return friendDirect(r, u);
			case "/api/friend/setting": return friendSetting(r, u);
			case "/api/hiroba": return plazaDetail(r, u);
			case "/api/hiroba/list": return plazaList(r, u);
			case "/api/hiroba/regist": return plazaRegist(r, u);
			case "/api/hiroba/invite": return plazaInvite(r, u);
			case "/api/hiroba/request": return plazaRequest(r, u);
			case "/api/hiroba/approval/list": return plazaApprovalList(r, u);
			case "/api/hiroba/approval": return plazaApproval(r, u);
			case "/api/hiroba/delete": return plazaDelete(r, u);
			case "/api/hiroba/filter/list": return filterList();
			case "/api/hiroba/quick/join": return quickJoin(r, u);
			case "/api/hiroba/quick/playerlist": return quickPlayers(r, u);
			case "/api/notice": return noticeDetail(r, u);
			case "/api/notice/read": notice(r, u).read = true; return obj();
			case "/api/notice/count": return obj("count", notices.stream().filter(n -> n.to.equals(u.sid) && !n.read).count());
			case "/api/notice/list": return noticeList(r, u);
			case "/api/game": return gameJson(r, gameParam(r));
			case "/api/game/invite": return gameInvite(r, u);
			case "/api/game/imageinfo": {
				String b = r.base() + "/img/";
				return obj("image_hiroba_rule", b + "hiroba_rule.png", "image_hiroba_type", b + "hiroba_type.png", "image_friend_invite", b + "friend_invite.png");
			}
			case "/api/invite/info": return inviteInfo(r, u);
			case "/api/tel/regist": return telRegist(r, u);
			case "/api/tel/activate": return telActivate(r, u);
			case "/api/tel/friend/autoregist": return autoRegist(r, u);
			case "/api/tel/delete": u.phone = u.country = u.pendPhone = null; return obj();
			case "/api/myroom": return myRoom(r, u);
			case "/api/myroom/comment/update": return comment(r, u);
			case "/api/myroom/setting/playgame": return playGames(r, u);
			case "/api/myroom/setting/playgame/update": return playGamesUpdate(r, u);
			case "/api/myroom/report/mail": return report(r, u);
			case "/api/popup": return popup(r, u);
			case "/api/popup/userstatus": return popupStatus(r, u);
			default: return null;
		}
	}

	// ---------------------------------------------------------------- users, tokens, login
	User newUser() {
		String sid = String.valueOf(++seq);
		User u = new User();
		u.sid = sid;
		do u.uid = randomId(8); while (byUserId(u.uid) != null);
		u.verify = hex(4);
		u.nick = "Player" + sid.substring(Math.max(0, sid.length() - 4));
		u.created = u.lastAccess = now();
		for (String k : SETTING_KEYS) u.set.put(k, 1);
		users.put(sid, u);
		return u;
	}

	static final String[] SETTING_KEYS = { "user_id_search", "gps_search", "notice_self_activity", "disp_game_play_activity",
		"disp_hiroba_create_activity", "disp_hiroba_join_activity", "disp_medal_get_activity" };

	static String randomId(int n) {
		String cs = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(cs.charAt(Server.RND.nextInt(cs.length())));
		return b.toString();
	}

	User byUserId(String id) {
		for (User u : users.values()) if (u.uid.equalsIgnoreCase(id)) return u;
		return null;
	}

	User byMail(String mail) {
		for (User u : users.values()) if (u.mail != null && u.mail.equalsIgnoreCase(mail.trim())) return u;
		return null;
	}

	User device(String uid) {
		String sid = devices.get(uid);
		User u = sid == null ? null : users.get(sid);
		if (u == null) { u = newUser(); devices.put(uid, u.sid); } // unknown uid (e.g. after a restart): a new guest
		return u;
	}

	/** The caller, from access_token (query or form) or the Bearer header. */
	User auth(Req r) throws ApiError {
		User u = optUser(r);
		if (u == null) throw new ApiError(401, 1004, "access token required");
		return u;
	}

	User optUser(Req r) throws ApiError {
		String t = r.get("access_token");
		if (t == null || t.isEmpty()) t = r.bearer;
		if (t == null || t.isEmpty() || t.equals("null")) return null;
		Tok k = access.get(t);
		if (k == null || k.exp < now()) throw new ApiError(401, 1004, k == null ? "unknown access token" : "access token expired");
		User u = users.get(k.sid);
		u.lastAccess = now();
		return u;
	}

	Res uid() {
		String uid = hex(16);
		devices.put(uid, newUser().sid);
		return Res.json(obj("uid", uid));
	}

	Res checkDevice(Req r) throws ApiError {
		User u = device(r.req("uid"));
		String zone = r.get("timezone", "");
		if (!zone.isEmpty() && TimeZone.getTimeZone(zone).getID().equals(zone)) u.tz = TimeZone.getTimeZone(zone); // dates in the device zone
		if (r.get("game_id") != null) { games.add(r.get("game_id")); u.games.add(r.get("game_id")); }
		return Res.json(obj());
	}

	String newCode(User u, String client, String ruri, String nonce) {
		Code c = new Code();
		c.sid = u.sid; c.client = client; c.ruri = ruri == null ? "" : ruri; c.nonce = nonce; c.at = now();
		String code = hex(16);
		codes.put(code, c);
		if (ruri != null && !ruri.isEmpty()) u.lastRedirect = ruri;
		return code;
	}

	Res authorize(Req r) throws ApiError {
		String client = r.req("client_id");
		if (!"code".equals(r.get("response_type", "code"))) throw err(1002, "unsupported response_type");
		// This authorization step signs no one in and asks for no consent. The account is just the
		// one bound to the device uid, or a new guest when the uid is unknown, and client_id is
		// taken as given. An OAuth 2.0 authorization server authenticates the user before it
		// issues a code.
		User u = device(r.req("uid"));
		String ruri = r.get("redirect_uri", "");
		String code = newCode(u, client, ruri, null);
		String target = ruri.isEmpty() ? scheme(u) + "://auth" : ruri;
		return Res.redirect(target + (target.contains("?") ? "&" : "?") + "code=" + enc(code), obj("code", code, "redirect_uri", ruri));
	}

	Res token(Req r) throws ApiError {
		String client = r.get("client_id", ""), grant = r.get("grant_type", "");
		if (client.isEmpty()) throw err(1002, "client_id required");
		if (grant.equals("authorization_code")) {
			Code c = codes.get(r.get("code", ""));
			// Codes stay in the map after they are exchanged, so in this stub the same code can be
			// traded for tokens again until its 600 000 ms (ten minutes) run out. OAuth 2.0 lets
			// an authorization code be used only once.
			if (c == null || c.at + 600_000 < now()) throw err(1003, "unknown or expired code");
			if (c.client != null && !c.client.equals(client)) throw err(1003, "code issued to another client");
			if (!c.ruri.isEmpty() && !c.ruri.equals(r.get("redirect_uri", ""))) throw err(1003, "redirect_uri does not match");
			String secret = r.get("client_secret", "");
			// Any non-empty client_secret passes here and is then stored for that client, and
			// issue uses it as the key that signs the id_token. An OAuth 2.0 server instead
			// compares the secret with the one registered for the client and rejects a mismatch.
			if (secret.isEmpty()) throw new ApiError(401, 1002, "wrong client_secret");
			secrets.put(client, secret);
			return Res.json(issue(r, users.get(c.sid), client, c.nonce, c.at));
		}
		if (grant.equals("refresh_token")) {
			Tok t = refresh.get(r.get("refresh_token", ""));
			if (t == null || !t.client.equals(client)) throw err(1003, "unknown refresh token");
			return Res.json(issue(r, users.get(t.sid), client, null, t.authTime));
		}
		throw err(1002, "unsupported grant_type");
	}

	Map<String, Object> issue(Req r, User u, String client, String nonce, long authTime) {
		long now = now();
		String at = "at." + u.sid + "." + hex(16), rt = "rt." + u.sid + "." + hex(16);
		for (String[] kv : new String[][] { { at, "a" }, { rt, "r" } }) {
			Tok t = new Tok();
			t.sid = u.sid; t.client = client; t.authTime = authTime;
			t.exp = now + (kv[1].equals("a") ? TOKEN_TTL : 10 * TOKEN_TTL) * 1000;
			(kv[1].equals("a") ? access : refresh).put(kv[0], t);
		}
		Map<String, Object> o = obj("access_token", at, "expires_in", TOKEN_TTL, "refresh_token", rt);
		String key = secrets.get(client);
		if (key != null) o.put("id_token", Server.jwt(obj("iss", r.base(), "sub", u.sid, "aud", client, "iat", now / 1000,
				"exp", now / 1000 + TOKEN_TTL, "auth_time", authTime / 1000, "nonce", nonce), key));
		return o;
	}

	/** The app's deep-link scheme: the one of the redirect_uri the SDK sent, when it is a ".party" one. */
	String scheme(User u) {
		if (u != null && u.lastRedirect != null) {
			int i = u.lastRedirect.indexOf("://");
			if (i > 0 && u.lastRedirect.substring(0, i).endsWith(".party")) return u.lastRedirect.substring(0, i);
		}
		return SCHEME;
	}

	static boolean mailOk(String m) { return m != null && m.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && m.length() <= 256; }
	static boolean passOk(String p) { return p != null && p.matches("[\\x21-\\x7e]{6,32}"); }
	static boolean flag(String v) { return v != null && !v.isEmpty() && !v.equals("0"); }
	static boolean taboo(String s) { String l = s.toLowerCase(); return l.contains("taboo") || l.contains("badword"); }

	// ---------------------------------------------------------------- JSON of things
	String d(long t) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); f.setTimeZone(tz); return f.format(new Date(t)); }

	long parseDate(String s, long def) {
		if (s == null || s.isEmpty()) return def;
		try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); f.setTimeZone(tz); return f.parse(s).getTime(); }
		catch (ParseException e) { return def; }
	}

	String icon(Req r, User u) { return r.base() + (u.icon != null ? u.icon : "/img/icon_" + u.sid + ".png"); }

	Map<String, Object> friendJson(Req r, User f, User viewer, String gid) {
		String[] gu = gid == null ? null : f.gameUser.get(gid);
		return obj("square_id", f.sid, "nickname", f.nick, "icon", icon(r, f), "disp_flg", viewer.hidden.contains(f.sid) ? 0 : 1,
				"game_play_flg", gid != null && f.games.contains(gid) ? 1 : 0, "game_user_name", gu == null || gu[1] == null ? "" : gu[1],
				"last_access_date", d(f.lastAccess), "online_flg", now() - f.lastAccess < 300_000 ? 1 : 0);
	}

	Map<String, Object> gameJson(Req r, String gid) {
		String icon = r.base() + "/img/game_" + gid + ".png";
		return obj("game_id", gid, "game_name", "Game " + gid, "game_outline", "A game on the platform (id " + gid + ").",
				"icon", icon, "game_icon", icon, "support_and", 1, "and_url", "market://details?id=" + SCHEME.replaceFirst("\\.party$", ""));
	}

	String gameParam(Req r) throws ApiError {
		String gid = r.req("game_id");
		if (!games.contains(gid)) throw new ApiError(404, 1005, "unknown game: " + gid);
		return gid;
	}

	// ---------------------------------------------------------------- mail address, phone
	void checkNewMail(String mail) throws ApiError {
		if (!mailOk(mail)) throw err(5011, "invalid mail address");
		if (byMail(mail) != null) throw err(5001, "mail address already registered");
	}

	Object telRegist(Req r, User u) throws ApiError {
		String phone = Server.decrypt(r.req("phone_number"), r.req("iv")).replaceAll("[^0-9]", "");
		if (phone.length() < 6 || phone.length() > 15) throw err(7003, "invalid phone number");
		for (User o : users.values()) if (o != u && phone.equals(o.phone)) throw err(7001, "phone number already registered");
		u.pendPhone = phone;
		u.pendCountry = r.get("country_number", "");
		u.pendAt = now();
		// No SMS is sent in this stub: the activation code is always SMS_CODE and is only printed
		// to the console, whereas an SMS activation delivers a code to the phone itself.
		System.out.println("SMS activation code for square_id " + u.sid + " (" + phone + "): " + SMS_CODE);
		return obj();
	}

	Object telActivate(Req r, User u) throws ApiError {
		String code = r.req("activate_cd");
		if (u.pendPhone == null || u.pendAt + 600_000 < now()) throw err(7002, "activation code expired");
		if (!code.equals(SMS_CODE)) throw err(7004, "wrong activation code");
		for (User o : users.values()) if (o != u && u.pendPhone.equals(o.phone)) throw err(7001, "phone number already registered");
		u.phone = u.pendPhone; u.country = u.pendCountry; u.pendPhone = null;
		return obj();
	}

	/** address_data: any text; each run of 6+ digits is matched against the registered phone numbers. */
	Object autoRegist(Req r, User u) throws ApiError {
		String data = Server.decrypt(r.req("address_data"), r.req("iv"));
		List<String> nums = new ArrayList<>();
		for (String s : data.replaceAll("[ ()\\-+]", "").split("[^0-9]+")) if (s.length() >= 6) nums.add(s.replaceFirst("^0+", ""));
		int added = 0;
		for (User o : users.values()) {
			if (o == u || o.phone == null || u.friends.containsKey(o.sid) || u.blocked.contains(o.sid) || o.blocked.contains(u.sid)) continue;
			String op = o.phone.replaceFirst("^0+", "");
			for (String n : nums) {
				if (op.endsWith(n) || n.endsWith(op)) {
					befriend(u, o);
					notify(u, o, "friend_auto", null, null);
					notify(o, u, "friend_auto_recv", null, null);
					added++;
					break;
				}
			}
		}
		return obj("count", added);
	}

	// ---------------------------------------------------------------- profile, settings, tutorial
	Object profile(Req r, User u) throws ApiError {
		String gid = r.req("game_id");
		String[] gu = u.gameUser.get(gid);
		return obj("square_id", u.sid, "nickname", u.nick, "icon", icon(r, u), "user_id", u.uid, "last_access_date", d(u.lastAccess),
				"game_user_name", gu == null || gu[1] == null ? "" : gu[1], "regist_account", u.mail != null ? 1 : 0,
				"regist_phone_number", u.phone != null ? 1 : 0, "agreement", u.agreed ? 1 : 0, "invite_url", inviteUrl(r, u));
	}

	String inviteUrl(Req r, User u) { return r.base() + "/web/invite?u=" + u.uid + "&v=" + u.verify; }

	Object profileSetting(Req r, User u) throws ApiError {
		String nick = r.get("nickname");
		if (nick != null) {
			nick = nick.trim();
			if (nick.isEmpty() || nick.length() > 12) throw err(1001, "nickname must have 1 to 12 characters");
			if (taboo(nick)) throw err(5008, "the nickname contains a forbidden word");
		}
		Map<String, Integer> s = new HashMap<>();
		for (String k : SETTING_KEYS) if (r.get(k) != null) s.put(k, flag(r.get(k)) ? 1 : 0);
		if (nick != null) { u.nick = nick; u.nickSet = true; }
		u.set.putAll(s);
		return obj();
	}

	Object iconUpload(Req r, User u) throws ApiError {
		byte[] f = r.files.get("icon_file");
		if (f == null || f.length == 0) throw err(1001, "icon_file missing");
		u.icon = "/img/u" + u.sid + "_" + (++upseq) + ".png";
		uploads.put(u.icon, f);
		return obj("icon", icon(r, u));
	}

	Object settings(User u) { return new LinkedHashMap<String, Object>(u.set); }

	Object gameSetting(Req r, User u) throws ApiError {
		String gid = r.req("game_id"), guid = r.req("guid");
		String[] old = u.gameUser.get(gid);
		u.gameUser.put(gid, new String[] { guid, r.get("game_user_name") != null ? r.get("game_user_name") : old == null ? null : old[1] });
		return obj();
	}

	Object tutorial(User u) {
		return obj("disp_guide_hiroba", u.guide[0], "disp_guide_hiroba_list", u.guide[1], "disp_guide_friend", u.guide[2],
				"end_tutorial", u.guide[3], "regist_nickname", u.nickSet ? 1 : 0);
	}

	Object tutorialUpdate(Req r, User u) {
		String[] keys = { "disp_guide_hiroba", "disp_guide_hiroba_list", "disp_guide_friend", "end_tutorial" };
		for (int i = 0; i < 4; i++) if (r.get(keys[i]) != null) u.guide[i] = flag(r.get(keys[i])) ? 1 : 0;
		return obj();
	}

	static final String TERMS = "Terms of use (stand-in)\n1. Play fair and be kind to other players.\n"
			+ "2. Do not post forbidden words in names, comments or plazas.\n3. The service may change these terms.";

	// ---------------------------------------------------------------- friends
	static <T> List<T> page(List<T> all, Req r) throws ApiError {
		int off = Math.max(0, r.num("offset", 0)), lim = r.num("limit", 0);
		if (off >= all.size()) return new ArrayList<>();
		return new ArrayList<>(all.subList(off, lim > 0 ? Math.min(all.size(), off + lim) : all.size()));
	}

	/** A page (offset, limit) of friend objects; an empty array ends the list. */
	List<Object> friends(Req r, User u, Collection<String> ids, String gid) throws ApiError {
		List<Object> out = new ArrayList<>();
		for (String id : page(new ArrayList<>(ids), r)) out.add(friendJson(r, users.get(id), u, gid));
		return out;
	}

	Object friendList(Req r, User u) throws ApiError {
		int mode = r.num("include_hide", 0);
		List<String> l = new ArrayList<>();
		for (String f : u.friends.keySet()) if (mode == 1 || (mode == 2) == u.hidden.contains(f)) l.add(f);
		return friends(r, u, l, r.get("game_id"));
	}

	Object approvalList(Req r, User u) throws ApiError {
		List<String> l = new ArrayList<>();
		for (FReq q : freqs) if (q.to.equals(u.sid)) l.add(q.from);
		return friends(r, u, l, r.get("game_id"));
	}

	Object friendsForPlaza(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		List<String> l = new ArrayList<>(u.friends.keySet());
		l.removeAll(pl.mem.keySet());
		return friends(r, u, l, pl.gid);
	}

	Object search(Req r, User u) throws ApiError {
		User f = byUserId(r.req("user_id"));
		if (f == null || f == u || f.set.get("user_id_search") == 0 || f.blocked.contains(u.sid)) return new ArrayList<>();
		return obj("square_id", f.sid, "nickname", f.nick, "icon", icon(r, f), "user_id", f.uid);
	}

	User other(Req r, User u, String key) throws ApiError {
		User f = users.get(r.req(key));
		if (f == null) throw err(3004, "user not found");
		if (f == u) throw err(3012, "that is your own account");
		return f;
	}

	FReq pending(String from, String to) {
		for (FReq q : freqs) if (q.from.equals(from) && q.to.equals(to)) return q;
		return null;
	}

	void befriend(User a, User b) {
		long t = now();
		a.friends.putIfAbsent(b.sid, t);
		b.friends.putIfAbsent(a.sid, t);
		freqs.removeIf(q -> q.from.equals(a.sid) && q.to.equals(b.sid) || q.from.equals(b.sid) && q.to.equals(a.sid));
	}

	Object friendRequest(Req r, User u) throws ApiError {
		User f = other(r, u, "square_id");
		if (u.friends.containsKey(f.sid)) throw err(3003, "already friends");
		if (pending(u.sid, f.sid) != null) throw err(3001, "friend request already sent");
		if (pending(f.sid, u.sid) != null) throw err(3002, "this user already sent you a friend request");
		if (f.blocked.contains(u.sid) || u.blocked.contains(f.sid)) throw err(3013, "a friend request to this user is not possible");
		FReq q = new FReq();
		q.from = u.sid; q.to = f.sid; q.at = now();
		freqs.add(q);
		notify(f, u, "friend_request", null, null);
		return obj();
	}

	Object friendReply(Req r, User u, boolean accept) throws ApiError {
		User f = other(r, u, "square_id");
		FReq q = pending(f.sid, u.sid);
		if (q == null) {
			if (u.friends.containsKey(f.sid)) throw err(3003, "already friends");
			throw err(3010, "no friend request from this user");
		}
		if (accept) {
			befriend(u, f);
			notify(f, u, "friend_approval", null, null);
		} else freqs.remove(q);
		for (Notice n : notices) if (n.to.equals(u.sid) && n.from.equals(f.sid) && n.type.equals("friend_request")) n.read = true;
		return obj();
	}

	Object friendDirect(Req r, User u) throws ApiError {
		User f = byUserId(r.req("user_id"));
		if (f == null) throw err(3004, "user not found");
		if (!f.verify.equals(r.req("verify_cd"))) throw err(3011, "invalid invite code");
		if (f == u) throw err(3012, "that is your own invitation");
		if (u.friends.containsKey(f.sid)) return obj(); // links are replayed: no error the second time
		if (f.blocked.contains(u.sid) || u.blocked.contains(f.sid)) throw err(3013, "a friendship with this user is not possible");
		befriend(u, f);
		notify(f, u, "friend_approval", null, null);
		notify(u, f, "friend_approval", null, null);
		return obj();
	}

	Object friendSetting(Req r, User u) throws ApiError {
		String st = r.req("status");
		if (!st.matches("hide|show|block")) throw err(1001, "status must be hide, show or block");
		for (String sid : r.req("square_id_list").split(",")) {
			User f = users.get(sid.trim());
			if (f == null || f == u) continue;
			if (st.equals("hide") && u.friends.containsKey(f.sid)) u.hidden.add(f.sid);
			else if (st.equals("show")) u.hidden.remove(f.sid);
			else if (st.equals("block")) {
				u.blocked.add(f.sid);
				u.friends.remove(f.sid); f.friends.remove(u.sid); u.hidden.remove(f.sid); f.hidden.remove(u.sid);
				freqs.removeIf(q -> q.from.equals(u.sid) && q.to.equals(f.sid) || q.from.equals(f.sid) && q.to.equals(u.sid));
			}
		}
		return obj();
	}

	// ---------------------------------------------------------------- plazas
	static String[] rule(String id) {
		for (String[] x : RULES) if (x[0].equals(id)) return x;
		return null;
	}

	Plaza plaza(Req r) throws ApiError {
		Plaza pl = plazas.get(r.req("hiroba_id"));
		if (pl == null || pl.deleted) throw err(4017, "the plaza has been deleted");
		return pl;
	}

	int joined(Plaza pl) { return (int) pl.mem.values().stream().filter(m -> m.st.equals("join")).count(); }

	boolean isJoined(Plaza pl, User u) { Mem m = pl.mem.get(u.sid); return m != null && m.st.equals("join"); }

	/** wait until min_player_count members joined (quick play: until the countdown ends), then open for timelimit s, then close. */
	String status(Plaza pl) {
		long now = now();
		if (pl.start == 0) {
			if (pl.quick) { if (now >= pl.waitUntil && joined(pl) >= pl.min) pl.start = pl.waitUntil; }
			else if (joined(pl) >= pl.min) pl.start = now;
		}
		if (pl.start == 0) return "wait";
		if (now < pl.start + pl.timelimit * 1000L) return "open";
		if (!pl.ended) {
			pl.ended = true;
			for (Map.Entry<String, Mem> e : pl.mem.entrySet())
				if (e.getValue().st.equals("join")) notify(users.get(e.getKey()), users.get(pl.admin), "hiroba_end", pl.id, pl.gid);
		}
		return "close";
	}

	List<Map.Entry<String, Mem>> ranking(Plaza pl) {
		List<Map.Entry<String, Mem>> l = new ArrayList<>();
		for (Map.Entry<String, Mem> e : pl.mem.entrySet()) if (e.getValue().st.equals("join")) l.add(e);
		l.sort((a, b) -> a.getValue().score != b.getValue().score ? Long.compare(b.getValue().score, a.getValue().score) : Long.compare(a.getValue().at, b.getValue().at));
		return l;
	}

	int rank(Plaza pl, User u) {
		List<Map.Entry<String, Mem>> l = ranking(pl);
		for (int i = 0; i < l.size(); i++) if (l.get(i).getKey().equals(u.sid)) return i + 1;
		return -1;
	}

	Map<String, Object> plazaJson(Req r, Plaza pl, User v) {
		String st = status(pl);
		String[] ru = rule(pl.rule);
		Mem m = pl.mem.get(v.sid);
		String msg = st.equals("wait") ? "Waiting for players (" + joined(pl) + "/" + pl.min + ")"
				: st.equals("open") ? "Open until " + d(pl.start + pl.timelimit * 1000L) : "Finished";
		Map<String, Object> o = obj("hiroba_id", pl.id, "hiroba_name", pl.name, "game_id", pl.gid, "rule_id", pl.rule, "rule_name", ru[1],
				"rule_type", ru[2], "hiroba_status", st, "user_status", m == null ? "none" : m.st, "timelimit", pl.timelimit, "message", msg,
				"publish_target", pl.pub, "official_flg", 0, "official_pict", r.base() + "/img/official.png");
		if (pl.feature > 0) { o.put("feature_id", pl.feature); o.put("feature_name", FEATURES[pl.feature]); }
		String inv = m != null && m.st.equals("invite") ? m.inviter : ru[2].equals("match") ? pl.admin : null; // a match is an invitation
		if (inv != null) o.putAll(obj("invite_square_id", inv, "invite_nickname", users.get(inv).nick));
		if (m != null && m.st.equals("join") && !st.equals("wait")) o.put("rank", rank(pl, v));
		return o;
	}

	List<Object> rankingJson(Req r, Plaza pl, User v) {
		List<Object> l = new ArrayList<>();
		int i = 0;
		for (Map.Entry<String, Mem> e : ranking(pl)) {
			User f = users.get(e.getKey());
			l.add(obj("rank", ++i, "score", String.valueOf(e.getValue().score), "square_id", f.sid, "username", f.nick, "icon", icon(r, f),
					"is_friend", v.friends.containsKey(f.sid) ? 1 : 0));
		}
		return l;
	}

	Object plazaDetail(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		Map<String, Object> o = plazaJson(r, pl, u);
		User admin = users.get(pl.admin);
		String[] ru = rule(pl.rule);
		o.putAll(obj("game_name", "Game " + pl.gid, "game_icon", r.base() + "/img/game_" + pl.gid + ".png", "admin_square_id", admin.sid,
				"admin_name", admin.nick, "admin_icon", icon(r, admin), "rule_outline", ru[3], "start_date", pl.start > 0 ? d(pl.start) : null,
				"has_unapproved", admin == u && pl.mem.values().stream().anyMatch(m -> m.st.equals("approval")) ? 1 : 0,
				"bbs_flg", pl.bbs ? 1 : 0, "player_count", joined(pl), "not_play_user_count", 0, "ranking_data", rankingJson(r, pl, u)));
		if (isJoined(pl, u)) { o.put("user_rank", rank(pl, u)); o.put("user_score", String.valueOf(pl.mem.get(u.sid).score)); }
		if (ru[2].equals("raid")) {
			long total = pl.mem.values().stream().mapToLong(m -> m.score).sum();
			o.put("total_score", String.valueOf(total));
			o.put("target_score", String.valueOf(RAID_TARGET));
			o.put("target_score_rest", String.valueOf(Math.max(0, RAID_TARGET - total)));
		}
		return o;
	}

	/** Plazas of a list: target all (public, not finished) or me with a status (open, wait, invite, close). */
	List<Plaza> select(Req r, User u, String target, String status, String gid, long until) {
		List<Plaza> l = new ArrayList<>();
		for (Plaza pl : plazas.values()) {
			if (pl.deleted || pl.created > until || gid != null && !pl.gid.equals(gid) || pl.quick && pl.start == 0 && now() >= pl.waitUntil) continue;
			String st = status(pl);
			Mem m = pl.mem.get(u.sid);
			boolean in;
			if (!"me".equals(target)) in = pl.pub.equals("all") && !pl.quick && !st.equals("close");
			else if (m == null) in = false;
			else if ("invite".equals(status)) in = m.st.equals("invite") && !st.equals("close");
			else if ("wait".equals(status)) in = st.equals("wait") && (m.st.equals("join") || m.st.equals("approval"));
			else in = m.st.equals("join") && st.equals(status);
			if (in) l.add(pl);
		}
		Collections.reverse(l); // newest first
		return l;
	}

	Object plazaList(Req r, User u) throws ApiError {
		String target = r.req("target");
		if (target.equals("me") && !r.get("status", "").matches("open|wait|invite|close")) throw err(1001, "status must be open, wait, invite or close");
		long now = now();
		long base = parseDate(r.get("base_date"), now);
		List<Object> out = new ArrayList<>();
		for (Plaza pl : page(select(r, u, target, r.get("status"), r.get("game_id"), base + 999), r)) out.add(plazaJson(r, pl, u));
		return obj("last_access_date", r.get("base_date", d(now)), "data_list", out);
	}

	Object filterList() {
		List<Object> rules = new ArrayList<>(), feats = new ArrayList<>();
		for (String[] x : RULES) {
			List<Object> counts = new ArrayList<>();
			for (String n : x[9].split(",")) counts.add(obj("num", Integer.parseInt(n), "text", n + " players"));
			rules.add(obj("rule_id", x[0], "rule_name", x[1], "rule_type", x[2], "rule_outline", x[3], "default_max_player_count", Integer.parseInt(x[4]),
					"timelimit", x[5], "default_timelimit", Integer.parseInt(x[6]), "default_flg", Integer.parseInt(x[7]),
					"target_hiroba", Integer.parseInt(x[8]), "player_count", counts));
		}
		for (int i = 1; i < FEATURES.length; i++) feats.add(obj("feature_id", i, "feature_name", FEATURES[i]));
		return obj("rule_list", rules, "feature_list", feats);
	}

	Mem member(Plaza pl, User u, String st, String inviter) {
		Mem m = new Mem();
		m.st = st; m.inviter = inviter; m.at = now();
		pl.mem.put(u.sid, m);
		return m;
	}

	Object plazaRegist(Req r, User u) throws ApiError {
		String gid = r.req("game_id"), name = r.req("hiroba_name").trim();
		String[] ru = rule(r.req("rule_id"));
		if (ru == null) throw err(1001, "unknown rule_id");
		if (name.isEmpty() || name.length() > 24) throw err(1001, "the plaza name must have 1 to 24 characters");
		if (taboo(name)) throw err(4014, "the plaza name contains a forbidden word");
		int min = r.num("min_player_count", 2), time = r.num("timelimit", Integer.parseInt(ru[6])), feature = r.num("feature_id", 0);
		if (min < 1 || time <= 0 || feature < 0 || feature >= FEATURES.length) throw err(1001, "invalid plaza parameters");
		String pub = "all".equals(r.req("publish_target")) ? "all" : "friend";
		int max = pub.equals("all") ? Math.max(min, Integer.parseInt(ru[4])) : r.num("max_player_count", Integer.parseInt(ru[4]));
		if (max < min) throw err(1001, "max_player_count is below min_player_count");
		long mine = plazas.values().stream().filter(x -> !x.deleted && !x.quick && x.admin.equals(u.sid) && !status(x).equals("close")).count();
		if (mine >= MAX_PLAZAS) throw err(4018, "too many plazas");
		List<User> invite = new ArrayList<>();
		if (pub.equals("friend")) for (String sid : r.get("player_list", "").split(",")) {
			if (sid.trim().isEmpty()) continue;
			User f = users.get(sid.trim());
			if (f == null || !u.friends.containsKey(f.sid)) throw err(4016, "not a friend: " + sid);
			if (!invite.contains(f)) invite.add(f);
		}
		if (invite.size() + 1 > max) throw err(4011, "more invited players than the plaza takes");
		Plaza pl = new Plaza();
		pl.id = String.valueOf(++pseq); pl.name = name; pl.gid = gid; pl.rule = ru[0]; pl.admin = u.sid; pl.pub = pub;
		pl.feature = feature; pl.min = min; pl.max = max; pl.timelimit = time; pl.created = now();
		pl.approval = pub.equals("friend") && flag(r.get("admin_approval")); pl.bbs = flag(r.get("bbs_flg"));
		member(pl, u, "join", null);
		for (User f : invite) { member(pl, f, "invite", u.sid); notify(f, u, "hiroba_invite", pl.id, gid); }
		plazas.put(pl.id, pl);
		return plazaJson(r, pl, u);
	}

	Object plazaInvite(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		if (status(pl).equals("close")) throw err(4012, "the plaza has finished");
		if (!isJoined(pl, u)) throw err(4010, "only members can invite to the plaza");
		Set<String> ids = new LinkedHashSet<>();
		for (String s : r.get("square_id_list", "").split(",")) if (!s.trim().isEmpty()) ids.add(s.trim());
		List<User> add = new ArrayList<>();
		for (String sid : ids) {
			User f = users.get(sid);
			if (f == null || !u.friends.containsKey(sid)) throw err(4016, "not a friend: " + sid);
			if (!pl.mem.containsKey(sid)) add.add(f);
		}
		for (User f : add) { member(pl, f, "invite", u.sid); notify(f, u, "hiroba_invite", pl.id, pl.gid); }
		return obj();
	}

	Object plazaRequest(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		if (status(pl).equals("close")) throw err(4012, "the plaza has finished");
		Mem m = pl.mem.get(u.sid);
		if (m != null && !m.st.equals("invite")) return obj(); // already joined or waiting for approval
		boolean invited = m != null;
		if (!invited && pl.pub.equals("friend") && !users.get(pl.admin).friends.containsKey(u.sid)) throw err(4016, "not a friend of the plaza's administrator");
		if (joined(pl) >= pl.max) throw err(4011, "the plaza is full");
		if (pl.approval && !invited) {
			member(pl, u, "approval", null);
			notify(users.get(pl.admin), u, "hiroba_request", pl.id, pl.gid);
		} else {
			member(pl, u, "join", invited ? m.inviter : null);
			status(pl);
		}
		return obj();
	}

	Object plazaApprovalList(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		List<Object> out = new ArrayList<>();
		for (Map.Entry<String, Mem> e : pl.mem.entrySet())
			if (e.getValue().st.equals("approval")) out.add(friendJson(r, users.get(e.getKey()), u, pl.gid));
		return out;
	}

	Object plazaApproval(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		if (!pl.admin.equals(u.sid)) throw err(4010, "only the administrator approves");
		if (status(pl).equals("close")) throw err(4012, "the plaza has finished");
		List<String> ok = new ArrayList<>();
		for (String sid : r.req("square_id_list").split(",")) {
			Mem m = pl.mem.get(sid.trim());
			if (m != null && m.st.equals("approval")) ok.add(sid.trim());
		}
		if (joined(pl) + ok.size() > pl.max) throw err(4011, "the plaza is full");
		for (String sid : ok) {
			pl.mem.get(sid).st = "join";
			notify(users.get(sid), u, "hiroba_approval", pl.id, pl.gid);
		}
		for (Notice n : notices) if (n.to.equals(u.sid) && n.type.equals("hiroba_request") && n.hid.equals(pl.id) && ok.contains(n.from)) n.read = true;
		status(pl);
		return obj();
	}

	Object plazaDelete(Req r, User u) throws ApiError {
		Plaza pl = plaza(r);
		if (!pl.admin.equals(u.sid) || !status(pl).equals("wait")) throw err(4009, "only the administrator deletes a waiting plaza");
		pl.deleted = true;
		return obj();
	}

	Object quickJoin(Req r, User u) throws ApiError {
		String gid = r.req("game_id"), icon = r.req("icon");
		double lat = coord(r.get("lat")), lng = coord(r.get("lng"));
		long now = now();
		Plaza q = null;
		for (Plaza pl : plazas.values()) {
			if (!pl.quick || pl.deleted || !pl.gid.equals(gid) || !pl.icon.equals(icon) || now >= pl.waitUntil) continue;
			if (pl.mem.containsKey(u.sid)) { q = pl; break; }
			boolean near = lat == 0 && lng == 0 || pl.lat == 0 && pl.lng == 0 || Math.abs(pl.lat - lat) < 1 && Math.abs(pl.lng - lng) < 1;
			if (q == null && near && joined(pl) < pl.max) q = pl;
		}
		if (q == null) {
			q = new Plaza();
			q.id = String.valueOf(++pseq); q.name = "Quick play"; q.gid = gid; q.rule = "1"; q.admin = u.sid; q.pub = "all"; q.icon = icon;
			q.min = 2; q.max = 4; q.timelimit = 3600; q.quick = true; q.created = now; q.waitUntil = now + QUICK_WAIT * 1000L;
			q.lat = lat; q.lng = lng;
			plazas.put(q.id, q);
		}
		if (!q.mem.containsKey(u.sid)) member(q, u, "join", null);
		User admin = users.get(q.admin);
		Map<String, Object> o = plazaJson(r, q, u);
		o.putAll(obj("admin_square_id", admin.sid, "admin_name", admin.nick, "admin_icon", icon(r, admin), "rule_outline", rule(q.rule)[3],
				"start_date", q.start > 0 ? d(q.start) : null, "end_date", q.start > 0 ? d(q.start + q.timelimit * 1000L) : null));
		o.putAll(quickState(r, q));
		return o;
	}

	static double coord(String s) throws ApiError {
		if (s == null || s.isEmpty()) return 0;
		try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { throw err(1001, "invalid coordinate"); }
	}

	Map<String, Object> quickState(Req r, Plaza q) {
		List<Object> players = new ArrayList<>();
		for (Map.Entry<String, Mem> e : q.mem.entrySet()) {
			User f = users.get(e.getKey());
			if (e.getValue().st.equals("join")) players.add(obj("square_id", f.sid, "nickname", f.nick, "icon", icon(r, f)));
		}
		return obj("hiroba_status", status(q), "wait_rest_time", (int) Math.max(0, (q.waitUntil - now() + 999) / 1000),
				"player_count", players.size(), "player_list", players);
	}

	Object quickPlayers(Req r, User u) throws ApiError { return quickState(r, plaza(r)); }

	// ---------------------------------------------------------------- notices
	void notify(User to, User from, String type, String hid, String gid) {
		Notice n = new Notice();
		n.id = ++nseq; n.at = now(); n.to = to.sid; n.from = from.sid; n.type = type; n.hid = hid == null ? "" : hid; n.gid = gid;
		notices.add(n);
	}

	String message(Notice n, User f) {
		Plaza pl = plazas.get(n.hid);
		String pn = pl == null ? "" : pl.name;
		switch (n.type) {
			case "friend_request": return f.nick + " sent you a friend request.";
			case "friend_approval": return f.nick + " is now your friend.";
			case "friend_auto": return f.nick + " from your contacts is now your friend.";
			case "friend_auto_recv": return f.nick + " found you in their contacts and is now your friend.";
			case "hiroba_invite": return f.nick + " invited you to the plaza \"" + pn + "\".";
			case "hiroba_request": return f.nick + " asks to join your plaza \"" + pn + "\".";
			case "hiroba_approval": return f.nick + " approved your request to join \"" + pn + "\".";
			case "hiroba_end": return "The plaza \"" + pn + "\" of " + f.nick + " has finished.";
			case "app_invite": return f.nick + " invites you to play Game " + n.gid + ".";
			default: return f.nick;
		}
	}

	Map<String, Object> noticeJson(Req r, Notice n) {
		User f = users.get(n.from);
		return obj("notice_id", String.valueOf(n.id), "square_id", f.sid, "hiroba_id", n.hid, "nickname", f.nick, "icon", icon(r, f),
				"type", n.type, "message", message(n, f), "read_flg", n.read ? 1 : 0, "date", d(n.at));
	}

	Notice notice(Req r, User u) throws ApiError {
		String id = r.req("notice_id");
		for (Notice n : notices) if (String.valueOf(n.id).equals(id) && n.to.equals(u.sid)) return n;
		throw new ApiError(404, 1006, "notice not found");
	}

	/** Cursor paging, newest first: start_id = the previous page's last_id (exclusive); count = items in this page. */
	<T> Object cursorPage(Req r, List<T> all, java.util.function.ToLongFunction<T> id, java.util.function.Function<T, Object> json) throws ApiError {
		int lim = r.num("limit", 20);
		long start;
		try { start = r.get("start_id", "").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.get("start_id")); }
		catch (NumberFormatException e) { throw err(1001, "start_id is not an id of this list"); }
		List<Object> out = new ArrayList<>();
		String last = "";
		for (int i = all.size() - 1; i >= 0 && (lim <= 0 || out.size() < lim); i--) {
			if (id.applyAsLong(all.get(i)) < start) { out.add(json.apply(all.get(i))); last = String.valueOf(id.applyAsLong(all.get(i))); }
		}
		return obj("last_id", last, "count", out.size(), "data_list", out);
	}

	Object noticeList(Req r, User u) throws ApiError {
		List<Notice> l = new ArrayList<>();
		for (Notice n : notices) if (n.to.equals(u.sid)) l.add(n);
		return cursorPage(r, l, n -> n.id, n -> noticeJson(r, n));
	}

	Object noticeDetail(Req r, User u) throws ApiError {
		Notice n = notice(r, u);
		n.read = true;
		Map<String, Object> o = noticeJson(r, n);
		if (n.gid != null) {
			Map<String, Object> g = gameJson(r, n.gid);
			o.putAll(obj("game_id", n.gid, "game_name", g.get("game_name"), "game_outline", g.get("game_outline"),
					"game_icon", g.get("game_icon"), "game_url", g.get("and_url")));
		}
		return o;
	}

	// ---------------------------------------------------------------- game, invites, my room, popups
	Object gameInvite(Req r, User u) throws ApiError {
		User f = other(r, u, "square_id");
		String gid = r.req("game_id");
		if (!u.friends.containsKey(f.sid)) throw err(4016, "not a friend");
		notify(f, u, "app_invite", null, gid);
		return obj();
	}

	Object inviteInfo(Req r, User u) throws ApiError {
		String means = r.req("invite_means");
		if (!means.matches("line|mail|fb|sms")) throw err(1001, "invite_means must be line, mail, fb or sms");
		return obj("invite_subject", u.nick + " invites you", "invite_body",
				u.nick + " invites you to play Game " + r.req("game_id") + " together. Search for the user ID " + u.uid + " or open the link.",
				"invite_page", inviteUrl(r, u));
	}

	Object myRoom(Req r, User u) throws ApiError {
		User t = u;
		if (!r.get("square_id", "").isEmpty()) {
			t = users.get(r.get("square_id"));
			if (t == null) throw err(3004, "user not found");
		}
		List<Object> gl = new ArrayList<>();
		for (String gid : t.games) if (t.gameDisp.getOrDefault(gid, 1) == 1) gl.add(gameJson(r, gid));
		return obj("square_id", t.sid, "nickname", t.nick, "icon", icon(r, t), "user_id", t.uid, "is_friend", u.friends.containsKey(t.sid) ? 1 : 0,
				"comment", t.comment, "play_game_list", gl);
	}

	Object comment(Req r, User u) throws ApiError {
		String c = r.get("comment", "").trim();
		if (c.length() > 64 || c.split("\n", -1).length > 4) throw err(1001, "the comment takes up to 64 characters in 4 lines");
		if (taboo(c)) throw err(8001, "the comment contains a forbidden word");
		u.comment = c;
		return obj();
	}

	Object playGames(Req r, User u) {
		List<Object> l = new ArrayList<>();
		for (String gid : u.games) { Map<String, Object> g = gameJson(r, gid); g.put("disp_flg", u.gameDisp.getOrDefault(gid, 1)); l.add(g); }
		return l;
	}

	/** play_game_list: JSON text [{"game_id":"..","disp_flg":1},...]. */
	Object playGamesUpdate(Req r, User u) throws ApiError {
		String list = r.req("play_game_list").trim();
		if (!list.matches("(?s)\\[.*\\]")) throw err(1001, "play_game_list must be a JSON array");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{[^{}]*\\}").matcher(list);
		Map<String, Integer> set = new HashMap<>();
		while (m.find()) {
			String gid = field(m.group(), "game_id"), f = field(m.group(), "disp_flg");
			if (gid == null || f == null) throw err(1001, "play_game_list entries need game_id and disp_flg");
			if (u.games.contains(gid)) set.put(gid, flag(f) && !f.equals("false") ? 1 : 0);
		}
		u.gameDisp.putAll(set);
		return obj();
	}

	static String field(String json, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.a-z]+)").matcher(json);
		return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
	}

	Object report(Req r, User u) throws ApiError {
		String what = r.req("report_content");
		if (!what.matches("icon|nickname|comment")) throw err(1001, "report_content must be icon, nickname or comment");
		User s = other(r, u, "suspect_square_id");
		reports.add(new String[] { u.sid, s.sid, what, d(now()) });
		System.out.println("report by " + u.sid + " about " + s.sid + ": " + what);
		return obj();
	}

	List<Object> popups(Req r) {
		return List.of(obj("popup_id", "1", "popup_type", 1, "material_type", "image", "disp_timing", "open",
				"link_url", r.base() + "/api/pages/help", "data", r.base() + "/img/popup_1.png",
				"start_date", d(started - 86400_000L), "end_date", d(started + 30 * 86400_000L)));
	}

	String today() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd"); f.setTimeZone(tz); return f.format(new Date()); }

	Object popup(Req r, User u) throws ApiError {
		String timing = r.req("disp_timing");
		if (!timing.matches("open|close")) throw err(1001, "disp_timing must be open or close");
		for (Object o : popups(r)) {
			Map<?, ?> p = (Map<?, ?>) o;
			if (p.get("disp_timing").equals(timing) && !today().equals(u.popupOff.get((String) p.get("popup_id")))) return o;
		}
		return new ArrayList<>();
	}

	Object popupStatus(Req r, User u) throws ApiError {
		String id = r.req("popup_id");
		if (popups(r).stream().noneMatch(p -> ((Map<?, ?>) p).get("popup_id").equals(id))) throw new ApiError(404, 1007, "popup not found");
		if (flag(r.get("not_disp_today"))) u.popupOff.put(id, today()); else u.popupOff.remove(id);
		return obj();
	}

	Res image(String p) {
		byte[] up = uploads.get(p.replaceFirst("\\?.*", ""));
		return Res.png(up != null ? up : Server.png(p));
	}

	// ---------------------------------------------------------------- web pages
	static Res page(int status, String title, String body) {
		return Res.html(status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>");
	}

	static Res form(Req r, String title, String note, String[] fields, String... hidden) {
		StringBuilder b = new StringBuilder("<p>" + esc(note) + "</p><form method=\"post\" action=\"" + esc(r.prefix + r.path) + "\">");
		for (int i = 0; i + 1 < hidden.length; i += 2)
			if (hidden[i + 1] != null) b.append("<input type=\"hidden\" name=\"").append(hidden[i]).append("\" value=\"").append(esc(hidden[i + 1])).append("\">");
		for (String f : fields)
			b.append("<p><label>").append(f.replace('_', ' ')).append(" <input name=\"").append(f).append("\" type=\"")
					.append(f.contains("password") ? "password" : "text").append("\"></label></p>");
		return page(200, title, b.append("<p><button type=\"submit\">OK</button></p></form>").toString());
	}

	/** Sends the browser back to the app: <scheme>://auth?t=auth&code=..&rurl=.. as SquareManager.openUri reads it. */
	Res backToApp(User from, User to, String nonce) {
		String scheme = scheme(from), rurl = scheme + "://auth";
		String code = newCode(to, null, rurl, nonce);
		String loc = scheme + "://auth?t=auth&code=" + enc(code) + "&rurl=" + enc(rurl);
		Res res = page(302, "Back to the app", "<p><a href=\"" + esc(loc) + "\">Return to the app</a></p>");
		res.location = loc;
		return res;
	}

	Res web(Req r) throws ApiError {
		switch (r.path) {
			case "/api/pages/help":
				return page(200, "Help", "<p>Plazas: create one, invite friends, play within the time limit.</p><p>Friends: search by user ID or share your invite link.</p>");
			case "/api/policies/terms": return page(200, "Terms of use", "<pre>" + esc(TERMS) + "</pre>");
			case "/api/policies/privacy":
				return page(200, "Privacy policy", "<p>This stand-in keeps its data in memory only and forgets it when it stops.</p>");
			case "/api/pages/support": {
				User u = optUser(r);
				return page(200, "Support", "<p>Write to the support team with your user ID.</p>" + (u == null ? "" : "<p>Your user ID: " + esc(u.uid) + "</p>"));
			}
			case "/web/invite": {
				User f = byUserId(r.req("u"));
				String loc = scheme(f) + "://invite?t=invite&u=" + enc(r.req("u")) + "&v=" + enc(r.req("v"));
				Res res = page(302, "Invitation", "<p><a href=\"" + esc(loc) + "\">Open the app</a></p>");
				res.location = loc;
				return res;
			}
			case "/web/authorize": {
				User u = optUser(r);
				if (u == null) throw new ApiError(401, 1004, "open this page from the app (access_token missing)");
				String mail = r.get("mail_address", "");
				if (mail.isEmpty() && "switch".equals(r.get("type")))
					return form(r, "Log in", "Log in with the mail address and password of your account.", new String[] { "mail_address", "password" },
							"access_token", r.get("access_token"), "nonce", r.get("nonce"), "type", r.get("type"));
				User target = u;
				if (!mail.isEmpty()) {
					target = byMail(mail);
					if (target == null) throw err(5013, "mail address not registered");
					if (!r.get("password", "").equals(target.pass)) throw err(5012, "wrong password");
				}
				if (target != u) for (Map.Entry<String, String> e : devices.entrySet()) if (e.getValue().equals(u.sid)) e.setValue(target.sid);
				return backToApp(u, target, r.get("nonce"));
			}
			case "/web/account/regist": {
				User u = optUser(r);
				if (u == null) throw new ApiError(401, 1004, "open this page from the app (access_token missing)");
				String mail = r.get("mail_address", "").trim();
				if (mail.isEmpty())
					return form(r, "Register your account", "Choose a mail address and a password (6 to 32 characters).",
							new String[] { "mail_address", "password" }, "access_token", r.get("access_token"), "nonce", r.get("nonce"));
				checkNewMail(mail);
				String pw = r.get("password", "");
				if (!passOk(pw) || r.get("password_confirm") != null && !pw.equals(r.get("password_confirm"))) throw err(5014, "illegal password");
				u.mail = mail; u.pass = pw;
				return backToApp(u, u, r.get("nonce"));
			}
			case "/web/account/password/update":
			case "/web/account/email/update": { // no token here: the account is named by mail address and password
				boolean pw = r.path.contains("password");
				String mail = r.get("mail_address", ""), next = r.get(pw ? "new_password" : "new_mail_address", "").trim();
				if (mail.isEmpty()) return form(r, pw ? "Change your password" : "Change your mail address", "",
						new String[] { "mail_address", "password", pw ? "new_password" : "new_mail_address" });
				User u = byMail(mail);
				if (u == null) throw err(5013, "mail address not registered");
				if (!r.get("password", "").equals(u.pass)) throw err(5012, "wrong password");
				if (pw && !passOk(next)) throw err(5014, "illegal password");
				if (!pw) checkNewMail(next);
				if (pw) u.pass = next; else u.mail = next;
				return page(200, "Account updated", "<p>Your " + (pw ? "password" : "mail address") + " has been changed.</p>");
			}
			default: throw new ApiError(404, 1000, "not found: " + r.path);
		}
	}
}
