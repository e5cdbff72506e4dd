/* Part of the stand-in for the app's backend server: its in-memory state. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Everything the stand-in backend knows; callers hold its monitor while they use it. */
final class Store {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user account with its password, profile, social links and per-user records. */
    static final class Account {
        final String id;
        String email;
        private final String mSalt = hex(bytes(8));
        private final String mPasswordHash;
        final ObjectNode profile = obj();
        boolean premium;
        Long premiumExpiration;
        boolean workoutSubscription;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        /** Pending friend requests sent to this account, by sender id. */
        final Map<String, ObjectNode> incomingRequests = new LinkedHashMap<>();
        final List<ObjectNode> pushRegistrations = new ArrayList<>();
        String googleNowAuthToken;
        /** Latest step ping of each day number. */
        final TreeMap<Long, ObjectNode> steps = new TreeMap<>();
        int stepPings;

        Account(String id, String email, String password) {
            this.id = id;
            this.email = email;
            mPasswordHash = hash(mSalt + password);
        }

        boolean passwordMatches(String password) {
            return password != null && mPasswordHash.equals(hash(mSalt + password));
        }

        void setPremium(boolean value, long now) {
            premium = value;
            premiumExpiration = value ? now + 365L * 24 * 3600 * 1000 : null;
        }

        String name() {
            String name = profile.path("name").asText("");
            if (name.isEmpty()) {
                name = (profile.path("first_name").asText("") + " " + profile.path("last_name").asText("")).trim();
            }
            return name.isEmpty() ? email.substring(0, email.indexOf('@')) : name;
        }
    }

    /** An uploaded photo. */
    static final class Photo {
        final String id;
        final String type;
        final byte[] data;

        Photo(String id, String type, byte[] data) {
            this.id = id;
            this.type = type;
            this.data = data;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, ObjectNode> checkIns = new LinkedHashMap<>();
    final Map<String, List<ObjectNode>> comments = new HashMap<>();
    final Map<String, Map<String, ObjectNode>> likes = new HashMap<>();
    final Map<String, ObjectNode> shares = new LinkedHashMap<>();
    final Map<String, Photo> photos = new HashMap<>();
    final List<Photo> attachments = new ArrayList<>();
    final Map<String, ObjectNode> foods = new LinkedHashMap<>();
    final Map<String, ObjectNode> recipes = new LinkedHashMap<>();
    final List<ObjectNode> searchLog = new ArrayList<>();
    final List<ObjectNode> reports = new ArrayList<>();
    final Map<String, ObjectNode> schedules = new LinkedHashMap<>();
    final Map<String, ObjectNode> appSettings = new HashMap<>();
    final List<ObjectNode> passwordResets = new ArrayList<>();
    private long mLastNow;
    private long mNextId;

    Store() {
        for (JsonNode food : loadResource("foods.json")) {
            foods.put(food.get("id").asText(), (ObjectNode) food);
        }
    }

    static ObjectNode obj() {
        return MAPPER.createObjectNode();
    }

    static ArrayNode arr() {
        return MAPPER.createArrayNode();
    }

    /** The current time in ms, strictly increasing between calls, so "modified after" cursors never skip. */
    long now() {
        mLastNow = Math.max(System.currentTimeMillis(), mLastNow + 1);
        return mLastNow;
    }

    String newId(String prefix) {
        return prefix + (++mNextId);
    }

    String newToken() {
        return hex(bytes(20));
    }

    Account signedIn(Call call) {
        if (call.user == null) {
            String id = call.token == null ? null : tokens.get(call.token);
            if (id == null) {
                throw new Call.Failure(401, call.token == null ? "Authorization required" : "Invalid or expired access token");
            }
            call.user = accounts.get(id);
        }
        return call.user;
    }

    Account signedInOrNull(Call call) {
        return call.token != null && tokens.containsKey(call.token) ? signedIn(call) : null;
    }

    Account account(String id) {
        Account a = accounts.get(id);
        if (a == null) {
            throw new Call.Failure(404, "No such user: " + id);
        }
        return a;
    }

    Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Account accountByEmailOrId(String key) {
        Account a = accountByEmail(key);
        return a != null ? a : account(key);
    }

    /** The profile as the API returns it: stored fields plus id, name, e-mail, picture and social counts. */
    ObjectNode profileJson(Account a, String base) {
        ObjectNode p = a.profile.deepCopy();
        p.put("id", a.id).put("name", a.name()).put("email", a.email).put("picture", pictureUrl(a, base));
        p.put("friends", a.friends.size()).put("following", a.following.size()).put("followers", followers(a).size());
        return p;
    }

    private static String pictureUrl(Account a, String base) {
        return a.profile.hasNonNull("picture") ? a.profile.get("picture").asText() : base + "v2/users/" + a.id + "/picture";
    }

    List<Account> followers(Account a) {
        List<Account> rv = new ArrayList<>();
        for (Account other : accounts.values()) {
            if (other.following.contains(a.id)) {
                rv.add(other);
            }
        }
        return rv;
    }

    /** A user pointer: who someone is and how the viewer relates to them. */
    ObjectNode pointer(Account a, Account viewer, String base) {
        ObjectNode p = obj();
        p.put("id", a.id);
        p.put("name", a.name());
        p.put("picture", pictureUrl(a, base));
        if (viewer != null) {
            boolean self = viewer.id.equals(a.id);
            p.put("isFriend", viewer.friends.contains(a.id));
            p.put("isFollowing", viewer.following.contains(a.id));
            p.put("canFollow", !self && !viewer.following.contains(a.id));
            p.put("incomingFriendRequest", viewer.incomingRequests.containsKey(a.id));
            p.put("outgoingFriendRequest", a.incomingRequests.containsKey(viewer.id));
        }
        return p;
    }

    ObjectNode registerPush(Account a, String token) {
        for (ObjectNode r : a.pushRegistrations) {
            if (r.path("token").asText().equals(token)) {
                return r;
            }
        }
        ObjectNode registration = obj().put("token", token).put("push", true).put("created", now());
        a.pushRegistrations.add(registration);
        return registration;
    }

    /** Whether the viewer may see the check-in: their own, or not private (privacy 4; public is 1). */
    static boolean visible(ObjectNode checkIn, Account viewer) {
        return (viewer != null && viewer.id.equals(checkIn.path("userId").asText())) || checkIn.path("privacy").asInt() != 4;
    }

    ObjectNode checkIn(String id, Account viewer, boolean includeDeleted) {
        ObjectNode c = checkIns.get(id);
        if (c == null || (!includeDeleted && c.path("deleted").asBoolean(false))) {
            throw new Call.Failure(404, "No such check-in: " + id);
        }
        if (!visible(c, viewer)) {
            throw new Call.Failure(403, "This check-in is private");
        }
        return c;
    }

    static JsonNode loadResource(String name) {
        try (InputStream in = open(name)) {
            return MAPPER.readTree(new String(BackendServer.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the backend stand-in's " + name, e);
        }
    }

    static InputStream open(String name) throws IOException {
        InputStream in = Store.class.getResourceAsStream(name);
        // When the build copies no resources out of stubs/, the data file is read from the source tree.
        return in != null ? in : new FileInputStream("stubs/com/tellalio/stubs/server/" + name);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hash(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
