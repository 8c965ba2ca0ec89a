// Stand-in for the ZoneCode backend (a server that can't be had), for tests and local runs: in-memory state and the service logic.
package sk.obvatra.zonecode.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in JSONObjects built from the seed file; every public service method is synchronized
 * and computes its answer from the request and this state. Coupon kinds: 1 stamp cards, 2 extra, 3 used.
 */
public class Store {

    /** Error answered as HTTP status + {"ErrorType":type}. */
    public static class ApiError extends RuntimeException {
        public final int status, type;
        public ApiError(int status, int type, String msg) { super(msg); this.status = status; this.type = type; }
    }

    static final String FMT = "yyyy-MM-dd HH:mm:ss";
    static final int KIND_STAMPS = 1, KIND_EXTRA = 2, KIND_USED = 3;
    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");
    private static final long REFRESH_WINDOW_MS = 30L * 24 * 3600 * 1000;

    private final JSONArray cities, categories, people, users, ventures, news, coupons, reviews, newUserCoupons;
    private final JSONObject cards;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private long sessionSeconds = 30 * 60;

    static class Session {
        final String token; final int userId; final long expires;
        Session(String token, int userId, long expires) { this.token = token; this.userId = userId; this.expires = expires; }
    }

    public Store(String seedJson) throws JSONException {
        JSONObject seed = new JSONObject(seedJson);
        resolveDates(seed, System.currentTimeMillis());
        cities = arr(seed, "Cities"); categories = arr(seed, "Categories"); people = arr(seed, "People");
        users = arr(seed, "Users"); ventures = arr(seed, "Ventures"); news = arr(seed, "News");
        coupons = arr(seed, "Coupons"); reviews = arr(seed, "Reviews"); newUserCoupons = arr(seed, "NewUserCoupons");
        cards = seed.optJSONObject("Cards") != null ? seed.optJSONObject("Cards") : new JSONObject();
        if (cards.optJSONArray("Reserved") == null) cards.put("Reserved", new JSONArray());
        if (cards.optJSONArray("Used") == null) cards.put("Used", new JSONArray());
        for (JSONObject u : list(users)) for (String k : new String[]{"Purchases", "ReadNews", "Coupons"})
            if (u.optJSONArray(k) == null) u.put(k, new JSONArray());
        for (JSONObject v : list(ventures)) for (String k : new String[]{"Members", "Ratings", "Branches", "Grades", "Benefits", "Gallery", "CategoryIds"})
            if (v.optJSONArray(k) == null) v.put(k, new JSONArray());
    }

    // ------------------------------------------------------------------ helpers

    private static JSONArray arr(JSONObject o, String k) { JSONArray a = o.optJSONArray(k); return a != null ? a : new JSONArray(); }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    private static JSONArray toArray(List<JSONObject> l) { JSONArray a = new JSONArray(); for (JSONObject o : l) a.put(o); return a; }

    static String fmt(long ms) { return new SimpleDateFormat(FMT, Locale.US).format(new Date(ms)); }

    static long parse(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) return -1;
        try { return new SimpleDateFormat(FMT, Locale.US).parse(s).getTime(); } catch (ParseException e) { return -1; }
    }

    private static long time(JSONObject o, String k) { return o.isNull(k) ? -1 : parse(o.optString(k)); }

    private static Object nul(Object o) { return o == null ? JSONObject.NULL : o; }

    private static double round2(double d) { return Math.round(d * 100.0) / 100.0; }

    /** Replaces every "now", "now+Nd", "now-Nh", ... string value by a date relative to server start. */
    private static void resolveDates(Object node, long now) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next(); Object v = o.get(k);
                if (v instanceof String) { String r = relative((String) v, now); if (r != null) o.put(k, r); }
                else resolveDates(v, now);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) { String r = relative((String) v, now); if (r != null) a.put(i, r); }
                else resolveDates(v, now);
            }
        }
    }

    private static String relative(String s, long now) {
        Matcher m = RELATIVE.matcher(s);
        if (!m.matches()) return null;
        if (m.group(1) == null) return fmt(now);
        long n = Long.parseLong(m.group(1).replace("+", ""));
        long unit = "d".equals(m.group(2)) ? 86400000L : "h".equals(m.group(2)) ? 3600000L : 60000L;
        return fmt(now + n * unit);
    }

    private static boolean containsInt(JSONArray a, int v) { for (int i = 0; i < a.length(); i++) if (a.optInt(i) == v) return true; return false; }

    private static int reqInt(JSONObject body, String key) {
        if (body == null || !body.has(key) || body.isNull(key)) throw bad("missing " + key);
        try { return body.getInt(key); } catch (JSONException e) { throw bad("bad " + key); }
    }

    static ApiError bad(String msg) { return new ApiError(400, 2, msg); }
    static ApiError unauthorized(String msg) { return new ApiError(403, 1, msg); }

    private static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static JSONObject copy(JSONObject o) { try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); } }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], nul(kv[i + 1])); } catch (JSONException e) { throw new IllegalStateException(e); }
        return o;
    }

    /** EAN-13 check: 13 digits whose last one is the weighted (1,3) check digit of the first 12. */
    static boolean validEan13(String ean) {
        if (ean == null || !ean.matches("\\d{13}")) return false;
        return ean.charAt(12) - '0' == eanCheckDigit(ean.substring(0, 12));
    }

    static int eanCheckDigit(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 1 ? 3 : 1);
        return (10 - sum % 10) % 10;
    }

    // ------------------------------------------------------------------ lookups

    private JSONObject byId(JSONArray a, String key, int id) { for (JSONObject o : list(a)) if (o.optInt(key, -1) == id) return o; return null; }

    JSONObject user(int id) { return byId(users, "Id", id); }

    private JSONObject userByLogin(String login) {
        if (login == null) return null;
        for (JSONObject u : list(users)) if (u.optString("Login").equalsIgnoreCase(login.trim())) return u;
        return null;
    }

    private JSONObject venture(int id) { JSONObject v = byId(ventures, "Id", id); if (v == null) throw bad("unknown venture " + id); return v; }

    private String cityName(int id) { JSONObject c = byId(cities, "Id", id); return c == null ? "" : c.optString("Name"); }

    /** Name and Guid of a user or seeded person; null for unknown. */
    private JSONObject person(int id) { JSONObject p = user(id); return p != null ? p : byId(people, "Id", id); }

    private String memberSince(JSONObject v, int uid) {
        for (JSONObject m : list(v.optJSONArray("Members"))) if (m.optInt("UserId") == uid) return m.optString("Since");
        return null;
    }

    private List<JSONObject> purchases(JSONObject u, int ventureId) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject p : list(u.optJSONArray("Purchases"))) if (ventureId == 0 || p.optInt("VentureId") == ventureId) l.add(p);
        return l;
    }

    private JSONObject userCoupon(JSONObject u, int couponId) { return byId(u.optJSONArray("Coupons"), "CouponId", couponId); }

    // ------------------------------------------------------------------ sessions

    public synchronized void setSessionLifetimeSeconds(long seconds) { sessionSeconds = seconds; }

    private Session newSession(int uid) {
        byte[] b = new byte[16]; random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        Session s = new Session(sb.toString(), uid, System.currentTimeMillis() + sessionSeconds * 1000);
        sessions.put(s.token, s);
        return s;
    }

    /** User id behind a valid, unexpired SID; otherwise 403 ErrorType 1. */
    public synchronized int auth(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || s.expires < System.currentTimeMillis() || user(s.userId) == null) throw unauthorized("bad or expired SID");
        return s.userId;
    }

    public synchronized JSONObject login(JSONObject body) throws JSONException {
        JSONObject u = userByLogin(body.optString("Login", null));
        if (u == null || !u.optString("Password").equals(body.optString("Password", null))) throw unauthorized("wrong login or password");
        keepPlatformId(u, body);
        return userObject(u, newSession(u.getInt("Id")));
    }

    /** Accepts a known SID even when expired (up to 30 days after) and issues a new one. */
    public synchronized JSONObject refresh(String sid, JSONObject body) throws JSONException {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || s.expires + REFRESH_WINDOW_MS < System.currentTimeMillis() || user(s.userId) == null) throw unauthorized("unknown SID");
        keepPlatformId(user(s.userId), body);
        return userObject(user(s.userId), newSession(s.userId));
    }

    /** The push registration id (PlatformId) that login, register and a refresh with a body send, for pushes to the device. */
    private static void keepPlatformId(JSONObject u, JSONObject body) throws JSONException {
        if (body.has("PlatformId")) u.put("PlatformId", body.get("PlatformId"));
    }

    public synchronized JSONObject logout(String sid) {
        if (sid != null) sessions.remove(sid);
        return new JSONObject();
    }

    public synchronized JSONObject register(JSONObject b) throws JSONException {
        String login = b.optString("Login").trim(), pass = b.optString("Password");
        String first = b.optString("FirstName").trim(), last = b.optString("LastName").trim();
        if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("bad e-mail");
        if (pass.length() < 5 || pass.length() > 79 || first.isEmpty() || last.isEmpty()) throw bad("bad password or name");
        int cityId = b.optInt("CityId", 0);
        if (byId(cities, "Id", cityId) == null) throw bad("unknown city");
        if (userByLogin(login) != null) throw new ApiError(400, 5, "username exists");
        int id = 1;
        for (JSONObject o : list(users)) id = Math.max(id, o.optInt("Id") + 1);
        for (JSONObject o : list(people)) id = Math.max(id, o.optInt("Id") + 1);
        String twelve = String.format("2990%08d", id);
        JSONObject u = obj("Id", id, "Login", login, "Password", pass, "FirstName", first, "LastName", last,
                "Gender", b.optString("Gender"), "DateOfBirth", b.optString("DateOfBirth"), "Guid", UUID.randomUUID().toString(),
                "Address", "", "CityId", cityId, "ZIP", null, "MemberSince", fmt(System.currentTimeMillis()),
                "Newsletter", b.optBoolean("Newsletter"), "EAN", twelve + eanCheckDigit(twelve), "CardEAN", null,
                "Purchases", new JSONArray(), "ReadNews", new JSONArray(), "Coupons", new JSONArray());
        keepPlatformId(u, b);
        for (int i = 0; i < newUserCoupons.length(); i++) {
            JSONObject def = byId(coupons, "Id", newUserCoupons.optInt(i));
            if (def != null) u.getJSONArray("Coupons").put(obj("CouponId", def.getInt("Id"), "Seen", false, "Used", false, "StampsCurrent", 0));
        }
        users.put(u);
        return userObject(u, newSession(id));
    }

    /** The full user/session object plus the unread counters. */
    private JSONObject userObject(JSONObject u, Session s) throws JSONException {
        long now = System.currentTimeMillis();
        int uid = u.getInt("Id");
        double saved = 0; java.util.Set<Integer> ventureIds = new java.util.HashSet<Integer>();
        for (JSONObject p : purchases(u, 0)) { saved += p.optDouble("Saved", 0); ventureIds.add(p.optInt("VentureId")); }
        int reviewCount = 0;
        for (JSONObject r : list(reviews)) if (r.optInt("UserId") == uid && r.optInt("ParentId") == 0) reviewCount++;
        int[] levels = new int[3];
        for (JSONObject v : list(ventures)) { JSONObject g = activeGrade(v, u); if (g != null) levels[Math.min(2, Math.max(0, g.optInt("GradeLevel")))]++; }
        JSONArray preview = new JSONArray();
        for (int l = 0; l < 3; l++) preview.put(obj("Level", l, "Count", levels[l]));
        Object age = null;
        long dob = time(u, "DateOfBirth");
        if (dob > 0) {
            Calendar b = Calendar.getInstance(); b.setTimeInMillis(dob);
            Calendar n = Calendar.getInstance();
            int years = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) years--;
            age = years;
        }
        String card = u.isNull("CardEAN") ? "" : u.optString("CardEAN");
        return obj("ServerTime", fmt(now), "SID", obj("Token", s.token, "Expiration", fmt(s.expires)),
                "Id", uid, "Email", u.optString("Login"), "FirstName", u.optString("FirstName"), "LastName", u.optString("LastName"),
                "Guid", u.optString("Guid"), "Gender", u.optString("Gender"), "Age", age,
                "Address", u.optString("Address"), "City", cityName(u.optInt("CityId")), "CityId", u.optInt("CityId"),
                "ZIP", u.isNull("ZIP") ? null : u.optString("ZIP"), "MemberSince", u.optString("MemberSince"),
                "PurchaseCount", purchases(u, 0).size(), "VentureCount", ventureIds.size(), "ReviewCount", reviewCount,
                "Saved", round2(saved), "GradePreview", preview, "CardEAN", card.isEmpty() ? null : card, "EAN", u.optString("EAN"),
                "UnreadedNews", unreadNews(u), "NewCoupons", unseenCoupons(u));
    }

    // ------------------------------------------------------------------ cities, categories

    public synchronized JSONArray cities() {
        JSONArray a = new JSONArray();
        for (JSONObject c : list(cities)) a.put(obj("Id", c.optInt("Id"), "Name", c.optString("Name")));
        return a;
    }

    public synchronized JSONArray categories() {
        JSONArray a = new JSONArray();
        for (JSONObject c : list(categories)) a.put(copy(c));
        return a;
    }

    // ------------------------------------------------------------------ news

    private int unreadNews(JSONObject u) {
        int n = 0;
        for (JSONObject x : list(news)) if (!containsInt(u.optJSONArray("ReadNews"), x.optInt("Id"))) n++;
        return n;
    }

    private JSONObject newsObject(JSONObject x, JSONObject u) {
        JSONObject v = venture(x.optInt("VentureId"));
        return obj("Id", x.optInt("Id"), "Guid", x.optString("Guid"), "Name", x.optString("Name"), "Body", x.optString("Body"),
                "Date", x.optString("Date"), "Readed", containsInt(u.optJSONArray("ReadNews"), x.optInt("Id")),
                "Venture", obj("Id", v.optInt("Id"), "Guid", v.optString("Guid"), "Name", v.optString("Name")));
    }

    /** {Start, Count, NewsRequestType? (0 all, 1 unread), VentureId?}: newest first. */
    public synchronized JSONArray news(int uid, JSONObject b) {
        JSONObject u = user(uid);
        boolean unreadOnly = b.optInt("NewsRequestType", 0) == 1;
        int ventureId = b.optInt("VentureId", 0);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject x : list(news)) {
            if (ventureId != 0 && x.optInt("VentureId") != ventureId) continue;
            if (unreadOnly && containsInt(u.optJSONArray("ReadNews"), x.optInt("Id"))) continue;
            l.add(x);
        }
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject c) {
                int d = Long.compare(time(c, "Date"), time(a, "Date"));
                return d != 0 ? d : c.optInt("Id") - a.optInt("Id");
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject x : page(l, b.optInt("Start", 0), b.optInt("Count", 20))) out.put(newsObject(x, u));
        return out;
    }

    private static <T> List<T> page(List<T> l, int start, int count) {
        start = Math.max(0, start); count = Math.max(0, count);
        if (start >= l.size()) return new ArrayList<T>();
        return l.subList(start, Math.min(l.size(), start + count));
    }

    private JSONObject newsItem(JSONObject b) {
        JSONObject x = byId(news, "Id", reqInt(b, "NewsId"));
        if (x == null) throw bad("unknown news");
        return x;
    }

    public synchronized JSONObject newsRead(int uid, JSONObject b) {
        JSONObject u = user(uid), x = newsItem(b);
        if (!containsInt(u.optJSONArray("ReadNews"), x.optInt("Id"))) u.optJSONArray("ReadNews").put(x.optInt("Id"));
        return obj("News", unreadNews(u), "Coupons", unseenCoupons(u));
    }

    public synchronized JSONObject newsDetail(int uid, JSONObject b) { return newsObject(newsItem(b), user(uid)); }

    // ------------------------------------------------------------------ coupons

    private int unseenCoupons(JSONObject u) {
        int n = 0;
        for (JSONObject c : list(u.optJSONArray("Coupons"))) if (!c.optBoolean("Seen") && !c.optBoolean("Used")) n++;
        return n;
    }

    private boolean couponActive(JSONObject def, JSONObject uc) {
        if (uc.optBoolean("Used")) return false;
        long exp = time(def, "ExpirationDate");
        if (exp >= 0 && exp < System.currentTimeMillis()) return false;
        int req = def.optInt("StampsRequired");
        return req == 0 || uc.optInt("StampsCurrent") >= req;
    }

    private JSONObject couponObject(JSONObject def, JSONObject uc, JSONObject u) {
        JSONObject v = venture(def.optInt("VentureId"));
        boolean used = uc.optBoolean("Used");
        JSONObject o = obj("Id", def.optInt("Id"), "Type", def.optInt("Kind"), "VentureId", v.optInt("Id"), "VentureName", v.optString("Name"),
                "Title", def.optString("Title"), "Code", def.optString("Code"), "Text", def.optString("Text"), "Guid", def.optString("Guid"),
                "StampsRequired", def.optInt("StampsRequired"), "StampsCurrent", uc.optInt("StampsCurrent"),
                "ExpirationDate", def.optString("ExpirationDate"), "IsNew", !used && !uc.optBoolean("Seen"),
                "IsMember", memberSince(v, u.optInt("Id")) != null, "IsActive", couponActive(def, uc), "Used", used,
                "DiscountType", def.optInt("DiscountType"), "Discount", def.optDouble("Discount", 0));
        if (used) try { o.put("DateUsed", uc.optString("DateUsed")); } catch (JSONException e) { throw new IllegalStateException(e); }
        return o;
    }

    /** {"Type": 1 stamp cards | 2 extra | 3 used}: the user's coupons of that kind. */
    public synchronized JSONArray coupons(int uid, JSONObject b) {
        final int kind = reqInt(b, "Type");
        if (kind < 1 || kind > 3) throw bad("bad Type");
        JSONObject u = user(uid);
        List<JSONObject[]> l = new ArrayList<JSONObject[]>();
        for (JSONObject uc : list(u.optJSONArray("Coupons"))) {
            JSONObject def = byId(coupons, "Id", uc.optInt("CouponId"));
            if (def == null) continue;
            boolean used = uc.optBoolean("Used");
            if (kind == KIND_USED ? used : (!used && def.optInt("Kind") == kind)) l.add(new JSONObject[]{def, uc});
        }
        Collections.sort(l, new Comparator<JSONObject[]>() {
            public int compare(JSONObject[] a, JSONObject[] c) {
                int d = kind == KIND_USED ? Long.compare(time(c[1], "DateUsed"), time(a[1], "DateUsed"))
                        : Long.compare(time(a[0], "ExpirationDate"), time(c[0], "ExpirationDate"));
                return d != 0 ? d : a[0].optInt("Id") - c[0].optInt("Id");
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject[] p : l) out.put(couponObject(p[0], p[1], u));
        return out;
    }

    /** {"Type": kind}: marks that kind seen, answers the unseen count over all kinds. */
    public synchronized JSONObject couponsRead(int uid, JSONObject b) {
        int kind = reqInt(b, "Type");
        JSONObject u = user(uid);
        try {
            for (JSONObject uc : list(u.optJSONArray("Coupons"))) {
                JSONObject def = byId(coupons, "Id", uc.optInt("CouponId"));
                if (def != null && def.optInt("Kind") == kind && !uc.optBoolean("Used")) uc.put("Seen", true);
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return obj("NewCoupons", unseenCoupons(u));
    }

    public synchronized JSONObject couponDetail(int uid, JSONObject b) {
        JSONObject u = user(uid);
        int id = reqInt(b, "CouponId");
        JSONObject uc = userCoupon(u, id), def = byId(coupons, "Id", id);
        if (uc == null || def == null) throw bad("unknown coupon");
        return couponObject(def, uc, u);
    }

    /** One use {CouponId, DateUsed}: idempotent (an already used coupon answers true). */
    private boolean useOne(JSONObject u, JSONObject req) throws JSONException {
        if (req == null || !req.has("CouponId")) return false;
        JSONObject uc = userCoupon(u, req.optInt("CouponId")), def = byId(coupons, "Id", req.optInt("CouponId"));
        if (uc == null || def == null) return false;
        if (uc.optBoolean("Used")) return true;
        if (!couponActive(def, uc)) return false;
        long when = parse(req.optString("DateUsed"));
        uc.put("Used", true); uc.put("Seen", true);
        uc.put("DateUsed", fmt(when > 0 ? when : System.currentTimeMillis()));
        return true;
    }

    /** Body: one object -> {"Successful"}; an array -> [{"CouponId","Successful"}]. */
    public synchronized Object couponUse(int uid, Object body) throws JSONException {
        JSONObject u = user(uid);
        if (body instanceof JSONArray) {
            JSONArray in = (JSONArray) body, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject r = in.optJSONObject(i);
                out.put(obj("CouponId", r == null ? 0 : r.optInt("CouponId"), "Successful", useOne(u, r)));
            }
            return out;
        }
        if (!(body instanceof JSONObject)) throw bad("body must be an object or an array");
        return obj("Successful", useOne(u, (JSONObject) body));
    }

    // ------------------------------------------------------------------ ventures

    private List<JSONObject> categoriesOf(JSONObject v) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray ids = v.optJSONArray("CategoryIds");
        for (int i = 0; i < ids.length(); i++) { JSONObject c = byId(categories, "Id", ids.optInt(i)); if (c != null) l.add(c); }
        return l;
    }

    private double ratingAverage(JSONObject v) {
        double sum = 0; int n = 0;
        for (JSONObject r : list(v.optJSONArray("Ratings"))) if (r.optInt("Rating") > 0) { sum += r.optInt("Rating"); n++; }
        return n == 0 ? 0 : sum / n;
    }

    private int ratingsCount(JSONObject v) {
        int n = 0;
        for (JSONObject r : list(v.optJSONArray("Ratings"))) if (r.optInt("Rating") > 0) n++;
        return n;
    }

    private int reviewsCount(JSONObject v) {
        int n = 0;
        for (JSONObject r : list(reviews)) if (r.optInt("VentureId") == v.optInt("Id") && r.optInt("ParentId") == 0) n++;
        return n;
    }

    private int codeScans(JSONObject v) {
        int n = v.optInt("CodeScanCount");
        for (JSONObject u : list(users)) n += purchases(u, v.optInt("Id")).size();
        return n;
    }

    private int activeCoupons(JSONObject v, JSONObject u) {
        int n = 0;
        for (JSONObject uc : list(u.optJSONArray("Coupons"))) {
            JSONObject def = byId(coupons, "Id", uc.optInt("CouponId"));
            if (def != null && def.optInt("VentureId") == v.optInt("Id") && !uc.optBoolean("Used")) n++;
        }
        return n;
    }

    /** Credits (DiscountType 2): Discount % of what a member spent there. */
    private double credits(JSONObject v, JSONObject u) {
        if (v.optInt("DiscountType") != 2 || memberSince(v, u.optInt("Id")) == null) return v.optDouble("VendorCredits", 0);
        double spent = 0;
        for (JSONObject p : purchases(u, v.optInt("Id"))) spent += p.optDouble("Amount", 0);
        return round2(spent * v.optInt("Discount") / 100.0);
    }

    /** Grades of a graded venture for this user: AmountCurrent = spent within DurationDays; UserActive = highest reached grade (members only). */
    private JSONArray grades(JSONObject v, JSONObject u) {
        JSONArray out = new JSONArray();
        List<JSONObject> defs = list(v.optJSONArray("Grades"));
        Collections.sort(defs, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject c) { return a.optInt("GradeLevel") - c.optInt("GradeLevel"); }
        });
        String since = memberSince(v, u.optInt("Id"));
        long now = System.currentTimeMillis();
        int activeLevel = -1;
        double[] current = new double[defs.size()];
        long[] start = new long[defs.size()];
        for (int i = 0; i < defs.size(); i++) {
            long days = defs.get(i).optInt("DurationDays", 365);
            start[i] = now - days * 86400000L;
            if (since != null) start[i] = Math.max(start[i], parse(since));
            if (since != null) for (JSONObject p : purchases(u, v.optInt("Id"))) if (parse(p.optString("Date")) >= start[i]) current[i] += p.optDouble("Amount", 0);
            if (since != null && current[i] >= defs.get(i).optDouble("AmountRequested", 0)) activeLevel = defs.get(i).optInt("GradeLevel");
        }
        for (int i = 0; i < defs.size(); i++) {
            JSONObject d = defs.get(i);
            int days = d.optInt("DurationDays", 365);
            out.put(obj("GradeId", d.optInt("GradeId"), "GradeLevel", d.optInt("GradeLevel"), "GradeDescription", d.optString("GradeDescription"),
                    "AmountCurrent", round2(current[i]), "AmountRequested", d.optDouble("AmountRequested", 0),
                    "AmountRequestedHold", d.optDouble("AmountRequestedHold", 0), "Benefits", d.optJSONArray("Benefits") != null ? d.optJSONArray("Benefits") : new JSONArray(),
                    "DiscountDescription", d.optString("DiscountDescription"), "DiscountDescriptionValue", d.optString("DiscountDescriptionValue"),
                    "DurationDays", days, "StartDate", fmt(start[i]), "EndDate", fmt(start[i] + days * 86400000L),
                    "UseGradeCondition", d.optBoolean("UseGradeCondition"), "UserActive", since != null && d.optInt("GradeLevel") == activeLevel));
        }
        return out;
    }

    private JSONObject activeGrade(JSONObject v, JSONObject u) {
        if (v.optInt("DiscountType") != 1) return null;
        for (JSONObject g : list(grades(v, u))) if (g.optBoolean("UserActive")) return g;
        return null;
    }

    private JSONArray categoriesArray(JSONObject v) { JSONArray a = new JSONArray(); for (JSONObject c : categoriesOf(v)) a.put(copy(c)); return a; }

    private String primaryCategory(JSONObject v) { List<JSONObject> c = categoriesOf(v); return c.isEmpty() ? "" : c.get(0).optString("Name"); }

    private Object eshop(JSONObject v) { return v.isNull("Eshop") || v.optString("Eshop").isEmpty() ? null : v.optString("Eshop"); }

    /** Venture object of lists, search and VENTURE_SERVICE. */
    private JSONObject ventureObject(JSONObject v, JSONObject u) throws JSONException {
        int vid = v.getInt("Id");
        JSONArray branches = new JSONArray();
        for (JSONObject br : list(v.optJSONArray("Branches")))
            branches.put(obj("Id", br.optInt("Id"), "Lat", br.optDouble("Lat"), "Long", br.optDouble("Long"), "Name", br.optString("Name"),
                    "Uri", v.optString("Uri") + "/" + br.optInt("Id"), "VentureId", vid));
        JSONObject o = obj("Id", vid, "Name", v.optString("Name"), "Guid", v.optString("Guid"), "Uri", v.optString("Uri"),
                "Category", primaryCategory(v), "City", v.optString("City"), "Street", v.optString("Street"),
                "CodeScanCount", codeScans(v), "CouponsCount", activeCoupons(v, u), "Discount", v.optDouble("Discount", 0),
                "DiscountType", v.optInt("DiscountType"), "Eshop", eshop(v), "MemberSince", memberSince(v, u.getInt("Id")),
                "Rating", (int) Math.round(ratingAverage(v)), "RatingsCount", ratingsCount(v), "ReviewsCount", reviewsCount(v),
                "UserCount", v.optJSONArray("Members").length(), "UserPurchases", purchases(u, vid).size(),
                "VendorCredits", credits(v, u), "Branches", branches, "Categories", categoriesArray(v), "Grades", grades(v, u));
        JSONObject g = activeGrade(v, u);
        if (g != null) o.put("Grade", g);
        return o;
    }

    /** VENTURE_DETAIL_SERVICE object (no "Grade" object here). */
    private JSONObject ventureDetailObject(JSONObject v, JSONObject u) throws JSONException {
        JSONObject o = ventureObject(v, u);
        o.remove("Grade");
        JSONArray branches = new JSONArray();
        JSONObject defaultHours = v.optJSONObject("OpeningHours");
        for (JSONObject br : list(v.optJSONArray("Branches"))) {
            JSONObject hours = br.optJSONObject("OpeningHours") != null ? br.optJSONObject("OpeningHours") : defaultHours;
            JSONObject h = new JSONObject();
            for (String d : new String[]{"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"}) h.put(d, hours == null ? "" : hours.optString(d));
            branches.put(obj("Id", br.optInt("Id"), "VentureId", v.getInt("Id"), "Name", br.optString("Name"), "Street", br.optString("Street"),
                    "ZIP", br.optString("ZIP"), "City", br.optString("City"), "Tel", br.optString("Tel"), "OpeningHours", h,
                    "Latitude", br.optDouble("Lat"), "Longitude", br.optDouble("Long"),
                    "Gallery", br.optJSONArray("Gallery")));
        }
        o.put("Branches", branches);
        JSONObject mine = byId(v.optJSONArray("Ratings"), "UserId", u.getInt("Id"));
        o.put("MyRating", mine == null ? 0 : mine.optInt("Rating"));
        o.put("MyRatingTime", mine == null ? JSONObject.NULL : mine.optString("Time"));
        o.put("About", v.optString("About")); o.put("AboutEN", v.optString("AboutEN"));
        o.put("ShowReviews", v.optBoolean("ShowReviews", true)); o.put("VendorSystemEan", v.optString("VendorSystemEan"));
        o.put("Benefits", v.optJSONArray("Benefits")); o.put("Gallery", v.optJSONArray("Gallery"));
        return o;
    }

    private List<JSONObject> venturesOfType(final JSONObject u, int type) {
        final int uid = u.optInt("Id");
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : list(ventures)) {
            if (type == 0 && memberSince(v, uid) == null) continue;
            if (type == 1 && !v.optBoolean("Recommended")) continue;
            l.add(v);
        }
        Comparator<JSONObject> c;
        if (type == 0) c = new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) { return Long.compare(parse(memberSince(b, uid)), parse(memberSince(a, uid))); } };
        else if (type == 2) c = new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) { return Long.compare(time(b, "Created"), time(a, "Created")); } };
        else if (type == 3) c = new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {
            int d = Double.compare(ratingAverage(b), ratingAverage(a)); return d != 0 ? d : ratingsCount(b) - ratingsCount(a); } };
        else if (type == 1 || type == 4) c = new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {
            return java.text.Collator.getInstance(new Locale("sk")).compare(a.optString("Name"), b.optString("Name")); } };
        else throw bad("bad VentureRequestType");
        Collections.sort(l, c);
        return l;
    }

    private JSONArray ventureArray(List<JSONObject> l, JSONObject u) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject v : l) a.put(ventureObject(v, u));
        return a;
    }

    private JSONArray markers(List<JSONObject> l) {
        JSONArray a = new JSONArray();
        for (JSONObject v : l) for (JSONObject br : list(v.optJSONArray("Branches"))) a.put(marker(v, br));
        return a;
    }

    private JSONObject marker(JSONObject v, JSONObject br) {
        return obj("BranchId", br.optInt("Id"), "VentureId", v.optInt("Id"), "Name", v.optString("Name"), "Guid", v.optString("Guid"),
                "Latitude", br.optDouble("Lat"), "Longitude", br.optDouble("Long"));
    }

    /** {FirstItemIndex, ItemsCount, VentureRequestType}: 0 mine, 1 recommended, 2 newest, 3 top, 4 all. */
    public synchronized JSONArray ventures(int uid, JSONObject b) throws JSONException {
        JSONObject u = user(uid);
        return ventureArray(page(venturesOfType(u, reqInt(b, "VentureRequestType")), b.optInt("FirstItemIndex", 0), b.optInt("ItemsCount", 20)), u);
    }

    public synchronized JSONArray venturesMap(int uid, JSONObject b) {
        return markers(venturesOfType(user(uid), reqInt(b, "VentureRequestType")));
    }

    /** {Latitude, Longitude}: branch markers, nearest first (with "Distance" in metres). */
    public synchronized JSONArray venturesAround(int uid, JSONObject b) throws JSONException {
        final double lat = b.optDouble("Latitude", 48.738867), lng = b.optDouble("Longitude", 19.224980);
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw bad("bad position");
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : list(ventures)) for (JSONObject br : list(v.optJSONArray("Branches"))) {
            JSONObject m = marker(v, br);
            m.put("Distance", Math.round(distance(lat, lng, br.optDouble("Lat"), br.optDouble("Long"))));
            l.add(m);
        }
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject c) { return Long.compare(a.optLong("Distance"), c.optLong("Distance")); }
        });
        return toArray(page(l, 0, 100));
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Search filters: Name (contains), City (venture or branch town, contains), CategoryId (or its parent), Eshop true = has e-shop. */
    private List<JSONObject> search(JSONObject b) {
        String name = norm(b.optString("Name")), city = norm(b.optString("City"));
        int cat = b.optInt("CategoryId", 0);
        boolean eshop = b.optBoolean("Eshop", false);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : list(ventures)) {
            if (!name.isEmpty() && !norm(v.optString("Name")).contains(name)) continue;
            if (!city.isEmpty()) {
                boolean hit = norm(v.optString("City")).contains(city);
                for (JSONObject br : list(v.optJSONArray("Branches"))) hit |= norm(br.optString("City")).contains(city);
                if (!hit) continue;
            }
            if (cat != 0) {
                boolean hit = false;
                for (JSONObject c : categoriesOf(v)) hit |= c.optInt("Id") == cat || c.optInt("ParentId") == cat;
                if (!hit) continue;
            }
            if (eshop && eshop(v) == null) continue;
            l.add(v);
        }
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject c) { return java.text.Collator.getInstance(new Locale("sk")).compare(a.optString("Name"), c.optString("Name")); }
        });
        return l;
    }

    public synchronized JSONArray searchVentures(int uid, JSONObject b) throws JSONException {
        return ventureArray(page(search(b), b.optInt("FirstItemIndex", 0), b.optInt("ItemsCount", 50)), user(uid));
    }

    public synchronized JSONArray searchMap(int uid, JSONObject b) { return markers(search(b)); }

    public synchronized JSONObject venture(int uid, JSONObject b) throws JSONException {
        return ventureObject(venture(reqInt(b, "VentureId")), user(uid));
    }

    public synchronized JSONObject ventureDetail(int uid, JSONObject b) throws JSONException {
        return ventureDetailObject(venture(reqInt(b, "VentureId")), user(uid));
    }

    /** Body is the bare venture id text (a JSON object with VentureId is accepted too). Idempotent. */
    public synchronized JSONObject addMember(int uid, String raw) throws JSONException {
        String s = raw == null ? "" : raw.trim();
        int id;
        try {
            if (s.startsWith("{")) id = reqInt(new JSONObject(s), "VentureId");
            else id = Integer.parseInt(s.replace("\"", "").trim());
        } catch (NumberFormatException e) { throw bad("bad venture id"); }
        JSONObject v = venture(id);
        if (memberSince(v, uid) == null) v.getJSONArray("Members").put(obj("UserId", uid, "Since", fmt(System.currentTimeMillis())));
        return obj("MemberAdded", true);
    }

    /** {VentureId, Rating 0-5}: members only; 0 withdraws the user's rating. Answers the new average. */
    public synchronized JSONObject rate(int uid, JSONObject b) throws JSONException {
        JSONObject v = venture(reqInt(b, "VentureId"));
        int rating = reqInt(b, "Rating");
        if (rating < 0 || rating > 5) throw bad("bad rating");
        if (memberSince(v, uid) == null) throw new ApiError(400, 3, "not a member");
        JSONArray ratings = v.getJSONArray("Ratings");
        for (int i = ratings.length() - 1; i >= 0; i--) if (ratings.getJSONObject(i).optInt("UserId") == uid) ratings.remove(i);
        if (rating > 0) ratings.put(obj("UserId", uid, "Rating", rating, "Time", fmt(System.currentTimeMillis())));
        return obj("VentureId", v.getInt("Id"), "Rating", (int) Math.round(ratingAverage(v)), "RatingsCount", ratingsCount(v));
    }

    // ------------------------------------------------------------------ reviews

    private JSONObject reviewObject(JSONObject r, int uid, boolean withResponses) throws JSONException {
        int author = r.optInt("UserId");
        JSONObject v = venture(r.optInt("VentureId"));
        JSONObject p = author == 0 ? null : person(author);
        String name = author == 0 ? v.optString("Name") : p == null ? "" : (p.optString("FirstName") + " " + p.optString("LastName")).trim();
        String guid = author == 0 ? v.optString("Guid") : p == null ? "" : p.optString("Guid");
        JSONArray responses = new JSONArray();
        if (withResponses) {
            List<JSONObject> kids = new ArrayList<JSONObject>();
            for (JSONObject k : list(reviews)) if (k.optInt("ParentId") == r.optInt("ReviewId")) kids.add(k);
            Collections.sort(kids, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject c) { return a.optInt("ReviewId") - c.optInt("ReviewId"); }
            });
            for (JSONObject k : kids) responses.put(reviewObject(k, uid, false));
        }
        return obj("ReviewId", r.optInt("ReviewId"), "VentureId", v.getInt("Id"), "ParentId", r.optInt("ParentId"), "Name", name, "Guid", guid,
                "Text", r.optString("Text"), "LastTimeUpdate", r.optString("LastTimeUpdate"), "IsMy", author == uid, "IsUser", author != 0,
                "Responses", responses);
    }

    /** {FirstItemIndex, ItemsCount, VentureId}: top-level reviews, newest first, each with its Responses. */
    public synchronized JSONArray reviews(int uid, JSONObject b) throws JSONException {
        JSONObject v = venture(reqInt(b, "VentureId"));
        JSONArray out = new JSONArray();
        if (!v.optBoolean("ShowReviews", true)) return out;
        List<JSONObject> roots = new ArrayList<JSONObject>();
        for (JSONObject r : list(reviews)) if (r.optInt("VentureId") == v.getInt("Id") && r.optInt("ParentId") == 0) roots.add(r);
        Collections.sort(roots, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject c) {
                int d = Long.compare(time(c, "LastTimeUpdate"), time(a, "LastTimeUpdate"));
                return d != 0 ? d : c.optInt("ReviewId") - a.optInt("ReviewId");
            }
        });
        for (JSONObject r : page(roots, b.optInt("FirstItemIndex", 0), b.optInt("ItemsCount", 20))) out.put(reviewObject(r, uid, true));
        return out;
    }

    /**
     * {ReviewId? (edit own entry), ParentId? (reply), VentureId, Text}: answers the thread root. A member has one top-level
     * review per venture (sending another one edits it); replies need membership or the thread's own root.
     */
    public synchronized JSONObject sendReview(int uid, JSONObject b) throws JSONException {
        JSONObject v = venture(reqInt(b, "VentureId"));
        int vid = v.getInt("Id");
        String text = b.optString("Text").trim();
        if (text.isEmpty()) throw bad("empty text");
        if (!v.optBoolean("ShowReviews", true)) throw new ApiError(400, 3, "reviews disabled");
        boolean member = memberSince(v, uid) != null;
        String now = fmt(System.currentTimeMillis());
        int reviewId = b.optInt("ReviewId", 0), parentId = b.optInt("ParentId", 0);
        JSONObject target;
        if (reviewId != 0) {
            target = byId(reviews, "ReviewId", reviewId);
            if (target == null || target.optInt("VentureId") != vid) throw bad("unknown review");
            if (target.optInt("UserId") != uid) throw new ApiError(400, 3, "not your review");
            target.put("Text", text); target.put("LastTimeUpdate", now);
        } else if (parentId != 0) {
            JSONObject parent = byId(reviews, "ReviewId", parentId);
            if (parent == null || parent.optInt("VentureId") != vid) throw bad("unknown review");
            if (parent.optInt("ParentId") != 0) parent = byId(reviews, "ReviewId", parent.optInt("ParentId"));
            if (!member && parent.optInt("UserId") != uid) throw new ApiError(400, 3, "not a member");
            target = null;
            for (JSONObject r : list(reviews))   // a re-sent identical reply is not stored twice
                if (r.optInt("ParentId") == parent.optInt("ReviewId") && r.optInt("UserId") == uid && r.optString("Text").equals(text)) target = r;
            if (target == null) reviews.put(target = obj("ReviewId", nextReviewId(), "VentureId", vid, "UserId", uid,
                    "ParentId", parent.optInt("ReviewId"), "Text", text, "LastTimeUpdate", now));
        } else {
            if (!member) throw new ApiError(400, 3, "not a member");
            target = null;
            for (JSONObject r : list(reviews)) if (r.optInt("VentureId") == vid && r.optInt("UserId") == uid && r.optInt("ParentId") == 0) target = r;
            if (target != null) { target.put("Text", text); target.put("LastTimeUpdate", now); }
            else reviews.put(target = obj("ReviewId", nextReviewId(), "VentureId", vid, "UserId", uid, "ParentId", 0, "Text", text, "LastTimeUpdate", now));
        }
        JSONObject root = target.optInt("ParentId") == 0 ? target : byId(reviews, "ReviewId", target.optInt("ParentId"));
        return reviewObject(root, uid, true);
    }

    private int nextReviewId() { int id = 1; for (JSONObject r : list(reviews)) id = Math.max(id, r.optInt("ReviewId") + 1); return id; }

    // ------------------------------------------------------------------ account

    /** {CityId} -> AddressChangeState 0 ok, 1 missing/invalid id, 2 unknown city. */
    public synchronized JSONObject changeAddress(int uid, JSONObject b) throws JSONException {
        int cityId = b.optInt("CityId", 0);
        int state = cityId <= 0 ? 1 : byId(cities, "Id", cityId) == null ? 2 : 0;
        if (state == 0) user(uid).put("CityId", cityId);
        return obj("AddressChangeState", state);
    }

    /** {OldPassword, NewPassword} -> PasswordChangeState 0 ok, 1 old password wrong, 2 bad length (5-79). */
    public synchronized JSONObject changePassword(int uid, JSONObject b) throws JSONException {
        JSONObject u = user(uid);
        String np = b.optString("NewPassword");
        int state = !u.optString("Password").equals(b.optString("OldPassword", null)) ? 1 : (np.length() < 5 || np.length() > 79) ? 2 : 0;
        if (state == 0) u.put("Password", np);
        return obj("PasswordChangeState", state);
    }

    /** {CardEAN} -> CardEANStatus 0 used by someone, 1 user has a card, 2 invalid EAN-13, 3 assigned, 4 reserved (+ReservationEndDate). */
    public synchronized JSONObject assignCard(int uid, JSONObject b) throws JSONException {
        JSONObject u = user(uid);
        String ean = b.optString("CardEAN").trim();
        String mine = u.isNull("CardEAN") ? "" : u.optString("CardEAN");
        if (!mine.isEmpty()) return obj("CardEANStatus", mine.equals(ean) ? 3 : 1);
        if (!validEan13(ean)) return obj("CardEANStatus", 2);
        for (JSONObject r : list(cards.getJSONArray("Reserved")))
            if (ean.equals(r.optString("CardEAN")) && time(r, "ReservationEndDate") > System.currentTimeMillis())
                return obj("CardEANStatus", 4, "ReservationEndDate", r.optString("ReservationEndDate"));
        JSONArray used = cards.getJSONArray("Used");
        for (int i = 0; i < used.length(); i++) if (ean.equals(used.optString(i))) return obj("CardEANStatus", 0);
        for (JSONObject o : list(users)) if (!o.isNull("CardEAN") && ean.equals(o.optString("CardEAN"))) return obj("CardEANStatus", 0);
        u.put("CardEAN", ean);
        return obj("CardEANStatus", 3);
    }

    /** No body -> {"CardDeleted": true} once the user has no card (idempotent). */
    public synchronized JSONObject deleteCard(int uid) throws JSONException {
        user(uid).put("CardEAN", JSONObject.NULL);
        return obj("CardDeleted", true);
    }

    /** Savings overview computed from the user's purchases (Amount paid, Saved discount). */
    public synchronized JSONObject saved(int uid) throws JSONException {
        JSONObject u = user(uid);
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1); month.set(Calendar.HOUR_OF_DAY, 0); month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0); month.set(Calendar.MILLISECOND, 0);
        double thisMonth = 0, saved = 0, spent = 0;
        final Map<Integer, Double> perVenture = new HashMap<Integer, Double>();
        List<JSONObject> ps = purchases(u, 0);
        for (JSONObject p : ps) {
            double s = p.optDouble("Saved", 0);
            saved += s; spent += p.optDouble("Amount", 0);
            if (parse(p.optString("Date")) >= month.getTimeInMillis()) thisMonth += s;
            Double old = perVenture.get(p.optInt("VentureId"));
            perVenture.put(p.optInt("VentureId"), (old == null ? 0 : old) + s);
        }
        List<Integer> ids = new ArrayList<Integer>(perVenture.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            public int compare(Integer a, Integer c) { int d = Double.compare(perVenture.get(c), perVenture.get(a)); return d != 0 ? d : a - c; }
        });
        JSONArray vs = new JSONArray();
        for (Integer id : ids) {
            JSONObject v = byId(ventures, "Id", id);
            if (v != null) vs.put(obj("VentureId", id, "Name", v.optString("Name"), "Guid", v.optString("Guid"), "Saved", round2(perVenture.get(id))));
        }
        return obj("SavedThisMonth", round2(thisMonth), "PurchasesCount", ps.size(), "Saved", round2(saved),
                "Spent", round2(spent), "ShouldSpend", round2(spent + saved), "Ventures", vs);
    }

    // ------------------------------------------------------------------ accessors for tests (copies)

    /** The stored account (Login, Password, CityId, CardEAN, ReadNews, Coupons, Purchases, ...) or null. */
    public synchronized JSONObject findUser(String email) { JSONObject u = userByLogin(email); return u == null ? null : copy(u); }

    public synchronized boolean isCouponUsed(String email, int couponId) {
        JSONObject u = userByLogin(email), uc = u == null ? null : userCoupon(u, couponId);
        return uc != null && uc.optBoolean("Used");
    }

    public synchronized boolean isNewsRead(String email, int newsId) {
        JSONObject u = userByLogin(email);
        return u != null && containsInt(u.optJSONArray("ReadNews"), newsId);
    }

    /** Publishes a news item of the venture, dated now, as a business does from its side; answers its Id. */
    public synchronized int addNews(int ventureId, String name, String body) {
        int id = 1;
        for (JSONObject x : list(news)) id = Math.max(id, x.optInt("Id") + 1);
        news.put(obj("Id", id, "VentureId", ventureId, "Guid", UUID.randomUUID().toString(), "Name", name, "Body", body, "Date", fmt(System.currentTimeMillis())));
        return id;
    }

    /** Withdraws every news item, as before any business published one. */
    public synchronized void withdrawNews() { while (news.length() > 0) news.remove(0); }

    /** Ends the user's membership of the venture, as the backend does when a business drops a member (tests). */
    public synchronized void removeMember(int uid, int ventureId) {
        JSONArray members = venture(ventureId).optJSONArray("Members");
        for (int i = members.length() - 1; i >= 0; i--) if (members.optJSONObject(i).optInt("UserId") == uid) members.remove(i);
    }

    /** Stored venture (Members [{UserId,Since}], Ratings [{UserId,Rating,Time}], ...) or null. */
    public synchronized JSONObject findVenture(int ventureId) { JSONObject v = byId(ventures, "Id", ventureId); return v == null ? null : copy(v); }

    /** Stored reviews of a venture, flat: [{ReviewId, VentureId, UserId (0 = the venture), ParentId, Text, LastTimeUpdate}]. */
    public synchronized JSONArray ventureReviews(int ventureId) {
        JSONArray a = new JSONArray();
        for (JSONObject r : list(reviews)) if (r.optInt("VentureId") == ventureId) a.put(copy(r));
        return a;
    }

    /** Forces every issued SID to be expired (still refreshable). */
    public synchronized void expireAllSessions() {
        for (Map.Entry<String, Session> e : sessions.entrySet())
            e.setValue(new Session(e.getKey(), e.getValue().userId, System.currentTimeMillis() - 1000));
    }
}
