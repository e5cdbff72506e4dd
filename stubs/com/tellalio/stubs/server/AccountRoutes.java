/* Part of the stand-in for the app's backend server: accounts, sessions, profiles and per-user services. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Sign-up/in/out, password recovery, profiles, avatars, premium status, push, Google Now, settings, steps, weather. */
final class AccountRoutes {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] COMPUTED_PROFILE_KEYS = {"id", "friends", "following", "followers"};

    private final Store mStore;

    private AccountRoutes(Store store) {
        mStore = store;
    }

    static void register(BackendServer server, Store store) {
        AccountRoutes r = new AccountRoutes(store);
        server.on("POST", "v2/oauth/token", c -> r.token(c));
        server.on("DELETE", "v2/oauth/token", c -> r.signOut(c));
        server.on("POST", "v2/oauth/(facebook|google)", c -> r.providerSignIn(c));
        server.on("GET", "v2/users/me", c -> r.profile(c));
        server.on("POST", "v2/users/me", c -> r.updateProfile(c));
        server.on("GET", "v2/users/me/premium", c -> r.premium(c));
        server.on("GET", "v2/users/([^/]+)/picture", c -> r.picture(c));
        server.on("POST", "v1/registerforpush", c -> r.registerForPush(c));
        server.on("POST", "v2/googlenow/authtoken", c -> r.addGoogleNowToken(c));
        server.on("GET", "v2/googlenow/refreshtoken", c -> r.googleNowToken(c));
        server.on("GET", "appsupport/([^/]+)/([^/]+)/settings", c -> r.appSettings(c));
        server.on("PUT", "appsupport/([^/]+)/([^/]+)/settings", c -> r.putAppSettings(c));
        server.on("POST", "v2/ping", c -> r.stepsPing(c));
        server.on("GET", "v2/ping", c -> r.steps(c));
        server.on("GET", "v2/myweather", c -> r.weather(c));
        server.on("GET", "terms", c -> BackendServer.html("Terms of use",
                "<p>Accounts, check-ins and photos sent to this server are kept in its memory until it stops.</p>"));
    }

    private JsonNode signUp(Call c) {
        String email = c.required("email").trim();
        String password = c.text("password");
        if (!EMAIL.matcher(email).matches()) {
            throw new Call.Failure(400, "Invalid e-mail address: " + email);
        }
        if (password == null) {
            throw new Call.Failure(400, "A password is required");
        }
        if (mStore.accountByEmail(email) != null) {
            throw new Call.Failure(409, "An account with this e-mail already exists");
        }
        Store.Account a = new Store.Account(mStore.newId("u"), email, password);
        mStore.accounts.put(a.id, a);
        return session(a);
    }

    /** The password grant: sign-up with createAccount=true, password recovery with recoverPassword=true, else sign-in. */
    private JsonNode token(Call c) {
        if (c.flag("recoverPassword")) {
            return recoverPassword(c);
        }
        if (c.flag("createAccount")) {
            return signUp(c);
        }
        Store.Account a = mStore.accountByEmail(c.required("email").trim());
        if (a == null || !a.passwordMatches(c.text("password"))) {
            throw new Call.Failure(401, "Wrong e-mail or password");
        }
        return session(a);
    }

    /** No account here is linked to a Facebook or Google login, so every such sign-in is refused. */
    private JsonNode providerSignIn(Call c) {
        c.required("access_token");
        throw new Call.Failure(401, "No account is linked to this " + c.var(0) + " login");
    }

    private ObjectNode session(Store.Account a) {
        String token = mStore.newToken();
        mStore.tokens.put(token, a.id);
        return Store.obj().put("access_token", token).put("user_id", a.id).put("scope", "user");
    }

    private JsonNode recoverPassword(Call c) {
        String email = c.required("email").trim();
        Store.Account a = mStore.accountByEmail(email);
        if (a == null) {
            throw new Call.Failure(404, "No account with the e-mail " + email);
        }
        ObjectNode reset = Store.obj().put("email", a.email).put("userId", a.id)
                .put("requested", mStore.now()).put("resetToken", mStore.newToken());
        mStore.passwordResets.add(reset);
        return Store.obj().put("email", a.email).put("recoverPassword", true);
    }

    private JsonNode signOut(Call c) {
        mStore.signedIn(c);
        mStore.tokens.remove(c.token);
        return Store.obj().put("signedOut", true);
    }

    private JsonNode profile(Call c) {
        return Store.obj().set("general", mStore.profileJson(mStore.signedIn(c), c.base));
    }

    private JsonNode updateProfile(Call c) {
        Store.Account a = mStore.signedIn(c);
        ObjectNode diff = c.bodyObject().deepCopy();
        diff.remove(java.util.Arrays.asList(COMPUTED_PROFILE_KEYS));
        JsonNode email = diff.remove("email");
        if (email != null && !email.isNull() && !email.asText().equalsIgnoreCase(a.email)) {
            if (!EMAIL.matcher(email.asText()).matches()) {
                throw new Call.Failure(400, "Invalid e-mail address: " + email.asText());
            }
            if (mStore.accountByEmail(email.asText()) != null) {
                throw new Call.Failure(409, "An account with this e-mail already exists");
            }
            a.email = email.asText();
        }
        for (Map.Entry<String, JsonNode> field : diff.properties()) {
            if (field.getValue().isNull()) {
                a.profile.remove(field.getKey());
            } else {
                a.profile.set(field.getKey(), field.getValue());
            }
        }
        return profile(c);
    }

    private Call.Raw picture(Call c) throws IOException {
        Store.Account a = mStore.account(c.var(0));
        String picture = a.profile.path("picture").asText("");
        int slash = picture.lastIndexOf("/v2/photos/");
        Store.Photo photo = slash < 0 ? null : mStore.photos.get(picture.substring(slash + 11));
        if (photo != null) {
            return new Call.Raw(photo.type, photo.data);
        }
        Long size = c.number("size");
        int px = size == null ? 128 : (int) Math.max(16, Math.min(1024, size));
        int hash = a.id.hashCode();
        BufferedImage image = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, px, px);
        g.setColor(Color.WHITE);
        g.fillOval(px / 4, px / 8, px / 2, px / 2);
        g.fillOval(px / 8, px * 5 / 8, px * 3 / 4, px * 3 / 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Call.Raw("image/png", png.toByteArray());
    }

    private JsonNode premium(Call c) {
        Store.Account a = mStore.signedIn(c);
        ObjectNode status = Store.obj().put("premium", a.premium);
        if (a.premiumExpiration != null) {
            status.put("expirationDate", a.premiumExpiration);
        }
        return status;
    }

    private JsonNode registerForPush(Call c) {
        return Store.obj().set("meta", mStore.registerPush(mStore.signedIn(c), c.required("token")));
    }

    private JsonNode addGoogleNowToken(Call c) {
        Store.Account a = mStore.signedIn(c);
        a.googleNowAuthToken = c.required("authToken");
        return Store.obj().put("authToken", a.googleNowAuthToken);
    }

    private JsonNode googleNowToken(Call c) {
        Store.Account a = mStore.signedIn(c);
        if (a.googleNowAuthToken == null) {
            throw new Call.Failure(404, "No Google Now credentials stored for this user");
        }
        return Store.obj().put("authToken", a.googleNowAuthToken);
    }

    private JsonNode appSettings(Call c) {
        ObjectNode settings = mStore.appSettings.get(c.var(0));
        ObjectNode rv = Store.obj().put("app", c.var(0)).put("version", c.var(1)).put("serverTime", mStore.now());
        rv.set("settings", settings != null ? settings : Store.obj());
        return rv;
    }

    private JsonNode putAppSettings(Call c) {
        mStore.appSettings.put(c.var(0), c.bodyObject().deepCopy());
        return appSettings(c);
    }

    private JsonNode stepsPing(Call c) {
        Store.Account a = mStore.signedIn(c);
        JsonNode ping = c.bodyObject().path("steps");
        if (!ping.isObject() || !ping.path("steps").canConvertToLong() || !ping.path("daynumber").canConvertToLong()
                || ping.path("steps").asLong() < 0) {
            throw new Call.Failure(400, "Expected {\"steps\":{\"steps\":n,\"daynumber\":d,...}}");
        }
        long day = ping.get("daynumber").asLong();
        ObjectNode previous = a.steps.get(day);
        if (previous == null || previous.path("timestamp").asLong() <= ping.path("timestamp").asLong()) {
            a.steps.put(day, ((ObjectNode) ping).deepCopy().put("received", mStore.now()));
        }
        a.stepPings++;
        return stepsSummary(a, day);
    }

    private JsonNode steps(Call c) {
        Store.Account a = mStore.signedIn(c);
        return stepsSummary(a, a.steps.isEmpty() ? null : a.steps.lastKey());
    }

    private static JsonNode stepsSummary(Store.Account a, Long day) {
        long total = 0;
        for (ObjectNode d : a.steps.values()) {
            total += d.get("steps").asLong();
        }
        ObjectNode rv = Store.obj().put("totalSteps", total).put("days", a.steps.size()).put("pings", a.stepPings);
        if (day != null) {
            rv.put("daynumber", day).put("steps", a.steps.get(day).get("steps").asLong());
        }
        return rv;
    }

    /**
     * Weather computed from latitude, longitude and the UTC date: a seasonal curve plus a stable per-place/day variation;
     * kept on the caller's newest check-in, which comes back with it on the next sync.
     */
    private JsonNode weather(Call c) {
        double lat = c.decimal("lat");
        double lon = c.decimal("long");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new Call.Failure(400, "Location out of range: " + lat + "," + lon);
        }
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(day.getTimeZone());
        String date = format.format(day.getTime());
        Random random = new Random(Math.round(lat * 100) * 31 + Math.round(lon * 100) * 17 + date.hashCode());
        // Warmest in mid-July in the north and mid-January in the south.
        double season = 0.25 * lat * Math.cos(2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 196) / 365.0);
        double temperature = Math.round((27 - 0.45 * Math.abs(lat) + season + random.nextDouble() * 6 - 3) * 10) / 10.0;
        int humidity = 30 + random.nextInt(66);
        String condition = humidity > 80 ? (temperature < 0 ? "snow" : "rain") : humidity > 60 ? "cloudy" : "clear";
        ObjectNode rv = Store.obj().put("date", date).put("temperature", temperature).put("unit", "C")
                .put("humidity", humidity).put("wind", random.nextInt(41)).put("condition", condition);
        rv.putObject("location").put("latitude", lat).put("longitude", lon);
        Store.Account user = mStore.signedInOrNull(c);
        ObjectNode newest = null;
        for (ObjectNode ci : mStore.checkIns.values()) {
            if (user != null && user.id.equals(ci.path("userId").asText()) && !ci.path("deleted").asBoolean(false)
                    && (newest == null || ci.path("created").asLong() >= newest.path("created").asLong())) {
                newest = ci;
            }
        }
        if (newest != null) {
            newest.set("weather", rv.deepCopy());
            newest.put("modified", mStore.now());
        }
        return rv;
    }
}
