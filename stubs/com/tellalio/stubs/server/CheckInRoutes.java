/* Part of the stand-in for the app's backend server: check-ins and what hangs on them. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** Check-ins (create/update/delete/filter), comments, likes, shares and share messages, photos, reports. */
final class CheckInRoutes {

    private static final String[] SERVER_KEYS = {"id", "userId", "created", "modified", "shortlink"};

    private final Store mStore;

    private CheckInRoutes(Store store) {
        mStore = store;
    }

    static void register(BackendServer server, Store store) {
        CheckInRoutes r = new CheckInRoutes(store);
        server.on("GET", "v2/checkins", c -> r.list(c));
        server.on("POST", "v2/checkins", c -> r.save(c));
        server.on("GET", "v2/checkins/([^/]+)", c -> r.get(c));
        server.on("GET", "v2/checkins/([^/]+)/social", c -> r.social(c));
        server.on("POST", "v2/checkins/([^/]+)/comments", c -> r.addComment(c));
        server.on("POST", "v2/checkins/([^/]+)/likes", c -> r.like(c));
        server.on("DELETE", "v2/checkins/([^/]+)/likes", c -> r.unlike(c));
        server.on("POST", "v2/share", c -> r.share(c));
        server.on("GET", "v2/share/message", c -> r.shareMessage(c));
        server.on("GET", "s/([^/]+)", c -> r.sharePage(c));
        server.on("POST", "v2/photos", c -> r.uploadPhoto(c));
        server.on("GET", "v2/photos/([^/]+)", c -> r.photo(c));
        server.on("POST", "v2/(heartrate|sleeptime)report", c -> r.requestReport(c));
        server.on("GET", "v2/(heartrate|sleeptime)report", c -> r.reports(c));
        server.on("GET", "v2/reports/([^/]+)", c -> r.reportPage(c));
    }

    private JsonNode list(Call c) {
        Store.Account viewer = mStore.signedIn(c);
        String owner = c.param("userId") != null ? mStore.account(c.param("userId")).id : viewer.id;
        boolean includeDeleted = c.flag("_includeDeleted");
        Long before = c.number("beforeTimestamp");
        Long after = c.number("afterTimestamp");
        Long modifiedAfter = c.number("modifiedAfter");
        Long limit = c.number("limit");
        String type = c.param("type");
        String subtype = c.param("subtype");
        if (c.param("_registerForPushWithToken") != null) {
            mStore.registerPush(viewer, c.param("_registerForPushWithToken"));
        }
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode ci : mStore.checkIns.values()) {
            long ts = ci.path("timestamp").asLong();
            long modified = ci.path("modified").asLong();
            if (owner.equals(ci.path("userId").asText()) && Store.visible(ci, viewer)
                    && (includeDeleted || !ci.path("deleted").asBoolean(false))
                    && (before == null || ts < before) && (after == null || ts > after)
                    && (modifiedAfter == null || modified > modifiedAfter)
                    && (type == null || type.equalsIgnoreCase(ci.path("type").asText()))
                    && (subtype == null || subtype.equalsIgnoreCase(ci.path("subtype").asText()))) {
                found.add(ci);
            }
        }
        // Changes since a time are paged oldest change first; everything else newest first.
        found.sort(modifiedAfter != null ? Comparator.comparingLong((ObjectNode ci) -> ci.path("modified").asLong())
                : Comparator.comparingLong((ObjectNode ci) -> ci.path("timestamp").asLong()).reversed());
        int max = limit == null || limit <= 0 ? 100 : (int) Math.min(limit, 1000);
        ObjectNode rv = Store.obj().put("hasMore", found.size() > max);
        ArrayNode out = rv.putArray("checkins");
        for (ObjectNode ci : found.subList(0, Math.min(max, found.size()))) {
            out.add(ci);
        }
        return rv;
    }

    private JsonNode get(Call c) {
        ObjectNode ci = mStore.checkIn(c.var(0), mStore.signedInOrNull(c), c.flag("_includeDeleted"));
        if (c.param("userId") != null && !c.param("userId").equals(ci.path("userId").asText())) {
            throw new Call.Failure(404, "No such check-in of user " + c.param("userId"));
        }
        return ci;
    }

    /** Creates a check-in, or updates (or, with "deleted":true, deletes) the one named by the body's id or remoteid. */
    private JsonNode save(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode sent = c.bodyObject().deepCopy();
        ObjectNode existing = sent.hasNonNull("id") ? mStore.checkIns.get(sent.get("id").asText()) : null;
        if (existing == null && sent.hasNonNull("remoteid")) {
            for (ObjectNode ci : mStore.checkIns.values()) {
                if (user.id.equals(ci.path("userId").asText()) && sent.get("remoteid").asText().equals(ci.path("remoteid").asText())) {
                    existing = ci;
                }
            }
        }
        if (existing == null && sent.hasNonNull("id")) {
            throw new Call.Failure(404, "No such check-in: " + sent.get("id").asText());
        }
        if (existing != null && !user.id.equals(existing.path("userId").asText())) {
            throw new Call.Failure(403, "This check-in belongs to another user");
        }
        if (existing == null && !sent.hasNonNull("type")) {
            throw new Call.Failure(400, "A check-in needs a type");
        }
        sent.remove(java.util.Arrays.asList(SERVER_KEYS));
        long now = mStore.now();
        ObjectNode ci = Store.obj();
        if (existing == null) {
            ci.put("id", mStore.newId("c")).put("userId", user.id).put("created", now);
            ci.setAll(sent);
            ci.put("version", Math.max(1, sent.path("version").asLong(1)));
            if (!ci.hasNonNull("timestamp")) {
                ci.put("timestamp", now);
            }
            if (!ci.hasNonNull("privacy") && user.profile.hasNonNull("defaultPrivacy")) {
                ci.set("privacy", user.profile.get("defaultPrivacy"));
            }
        } else {
            ci.put("id", existing.get("id").asText()).put("userId", user.id).set("created", existing.get("created"));
            ci.setAll(sent);
            for (String key : new String[]{"type", "timestamp", "shortlink", "weather"}) {
                if (!ci.hasNonNull(key) && existing.hasNonNull(key)) {
                    ci.set(key, existing.get(key));
                }
            }
            ci.put("version", Math.max(existing.path("version").asLong(0) + 1, sent.path("version").asLong(0)));
        }
        ci.put("modified", now);
        mStore.checkIns.put(ci.get("id").asText(), ci);
        return ci;
    }

    private JsonNode social(Call c) {
        ObjectNode ci = mStore.checkIn(c.var(0), mStore.signedIn(c), false);
        ObjectNode rv = Store.obj();
        rv.putArray("likes").addAll(new ArrayList<JsonNode>(likesOf(ci).values()));
        List<ObjectNode> list = mStore.comments.get(ci.get("id").asText());
        rv.putArray("comments").addAll(list == null ? new ArrayList<JsonNode>() : new ArrayList<JsonNode>(list));
        return rv;
    }

    private JsonNode addComment(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode ci = mStore.checkIn(c.var(0), user, false);
        String text = c.text("comment");
        if (text == null || text.trim().isEmpty()) {
            throw new Call.Failure(400, "A comment needs text");
        }
        ObjectNode comment = Store.obj().put("id", mStore.newId("m")).put("parentId", ci.get("id").asText());
        comment.set("from", mStore.pointer(user, null, c.base));
        comment.put("comment", text);
        comment.set("tags", c.body.path("tags").isArray() ? c.body.get("tags") : Store.arr());
        comment.put("created", mStore.now());
        mStore.comments.computeIfAbsent(ci.get("id").asText(), k -> new ArrayList<>()).add(comment);
        return comment;
    }

    private Map<String, ObjectNode> likesOf(ObjectNode ci) {
        return mStore.likes.computeIfAbsent(ci.get("id").asText(), k -> new LinkedHashMap<>());
    }

    private JsonNode like(Call c) {
        Store.Account user = mStore.signedIn(c);
        Map<String, ObjectNode> likes = likesOf(mStore.checkIn(c.var(0), user, false));
        ObjectNode like = likes.get(user.id);
        if (like == null) {
            like = Store.obj().put("id", mStore.newId("l")).put("parentId", c.var(0));
            like.set("from", mStore.pointer(user, null, c.base));
            like.put("created", mStore.now());
            likes.put(user.id, like);
        }
        return like;
    }

    private JsonNode unlike(Call c) {
        Store.Account user = mStore.signedIn(c);
        if (likesOf(mStore.checkIn(c.var(0), user, false)).remove(user.id) == null) {
            throw new Call.Failure(404, "This check-in is not liked by you");
        }
        return Store.obj().put("liked", false);
    }

    private JsonNode share(Call c) {
        Store.Account user = mStore.signedIn(c);
        String id = c.body.path("checkin").path("id").asText(null);
        if (id == null) {
            throw new Call.Failure(400, "Expected json={\"checkin\":{\"id\":...}}");
        }
        ObjectNode ci = mStore.checkIn(id, user, false);
        if (!user.id.equals(ci.path("userId").asText())) {
            throw new Call.Failure(403, "Only the owner may share a check-in");
        }
        for (ObjectNode s : mStore.shares.values()) {
            if (s.path("checkinId").asText().equals(id)) {
                return s;
            }
        }
        String shareId = mStore.newId("s");
        ObjectNode share = Store.obj().put("id", shareId).put("checkinId", id).put("userId", user.id)
                .put("shortlink", c.base + "s/" + shareId).put("created", mStore.now());
        mStore.shares.put(shareId, share);
        ci.put("shortlink", share.get("shortlink").asText()).put("modified", mStore.now());
        return share;
    }

    private JsonNode shareMessage(Call c) {
        mStore.signedIn(c);
        ObjectNode share = shareFor(c.required("checkinId"), c.text("shortlink"));
        ObjectNode ci = mStore.checkIns.get(share.get("checkinId").asText());
        return Store.obj().put("message", describe(ci, mStore.accounts.get(ci.path("userId").asText())))
                .put("shortlink", share.get("shortlink").asText());
    }

    private ObjectNode shareFor(String checkInId, String shortLink) {
        for (ObjectNode s : mStore.shares.values()) {
            if (s.path("checkinId").asText().equals(checkInId)
                    && (shortLink == null || s.path("shortlink").asText().equals(shortLink))) {
                return s;
            }
        }
        throw new Call.Failure(404, "This check-in has not been shared" + (shortLink == null ? "" : " as " + shortLink));
    }

    private Call.Raw sharePage(Call c) {
        ObjectNode share = mStore.shares.get(c.var(0));
        ObjectNode ci = share == null ? null : mStore.checkIns.get(share.get("checkinId").asText());
        if (ci == null || ci.path("deleted").asBoolean(false)) {
            throw new Call.Failure(404, "No such shared check-in: " + c.var(0));
        }
        String note = ci.path("note").asText("");
        return BackendServer.html(describe(ci, mStore.accounts.get(ci.path("userId").asText())),
                note.isEmpty() ? "" : "<p>" + Call.escape(note) + "</p>");
    }

    /** A one-line account of a check-in from its type and measured values. */
    static String describe(ObjectNode ci, Store.Account owner) {
        StringBuilder sb = new StringBuilder(owner == null ? "Someone" : owner.name()).append(" logged ");
        String subtype = ci.path("subtype").asText("");
        sb.append(ci.path("type").asText("an activity").replace('_', ' '));
        if (!subtype.isEmpty()) {
            sb.append(" (").append(subtype).append(')');
        }
        List<String> facts = new ArrayList<>();
        long seconds = ci.hasNonNull("duration") ? ci.get("duration").asLong()
                : ci.hasNonNull("start") && ci.hasNonNull("end") ? (ci.get("end").asLong() - ci.get("start").asLong()) / 1000 : 0;
        if (seconds > 0) {
            facts.add(seconds >= 3600 ? String.format(Locale.US, "%d h %d min", seconds / 3600, seconds / 60 % 60)
                    : String.format(Locale.US, "%d min", Math.max(1, seconds / 60)));
        }
        if (ci.path("distance").asDouble() > 0) {
            facts.add(String.format(Locale.US, "%.2f km", ci.get("distance").asDouble() / 1000));
        }
        if (ci.path("calories").asDouble() > 0) {
            facts.add(String.format(Locale.US, "%.0f kcal", ci.get("calories").asDouble()));
        }
        if (ci.hasNonNull("value") && !ci.get("value").isContainerNode()) {
            facts.add("value " + ci.get("value").asText());
        }
        if (!facts.isEmpty()) {
            sb.append(": ").append(String.join(", ", facts));
        }
        return sb.toString();
    }

    private JsonNode uploadPhoto(Call c) {
        Store.Account user = mStore.signedIn(c);
        Call.Part part = c.parts.get("image");
        if (part == null || part.data.length == 0) {
            throw new Call.Failure(400, "Expected a multipart part named \"image\"");
        }
        String type = part.type != null ? part.type : "application/octet-stream";
        Store.Photo photo = new Store.Photo(mStore.newId("p"), type, part.data);
        mStore.photos.put(photo.id, photo);
        ObjectNode rv = Store.obj().put("id", photo.id).put("url", c.base + "v2/photos/" + photo.id)
                .put("contentType", type).put("size", part.data.length);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(part.data));
            rv.put("width", image.getWidth()).put("height", image.getHeight());
        } catch (IOException | RuntimeException unreadable) {
            // Kept as sent; only the dimensions stay unknown.
        }
        return rv;
    }

    private Call.Raw photo(Call c) {
        Store.Photo photo = mStore.photos.get(c.var(0));
        if (photo == null) {
            throw new Call.Failure(404, "No such photo: " + c.var(0));
        }
        return new Call.Raw(photo.type, photo.data);
    }

    /** Builds a report over the caller's check-ins of the app's type within [from, to]. */
    private JsonNode requestReport(Call c) {
        Store.Account user = mStore.signedIn(c);
        String app = c.var(0);
        long from = c.number("from") != null ? c.number("from") : 0;
        Long toParam = c.number("to");
        if (toParam == null || toParam < from) {
            throw new Call.Failure(400, "A report needs from <= to");
        }
        String type = app.equals("sleeptime") ? "sleepreport" : "heartrate";
        int count = 0;
        double sumDuration = 0;
        double sumValue = 0;
        int values = 0;
        for (ObjectNode ci : mStore.checkIns.values()) {
            long ts = ci.path("timestamp").asLong();
            if (user.id.equals(ci.path("userId").asText()) && type.equals(ci.path("type").asText())
                    && !ci.path("deleted").asBoolean(false) && ts >= from && ts <= toParam) {
                count++;
                sumDuration += ci.hasNonNull("duration") ? ci.get("duration").asDouble()
                        : Math.max(0, ci.path("end").asLong() - ci.path("start").asLong()) / 1000.0;
                if (ci.path("value").isNumber()) {
                    sumValue += ci.get("value").asDouble();
                    values++;
                }
            }
        }
        String id = mStore.newId("r");
        ObjectNode report = Store.obj().put("id", id).put("app", app).put("userId", user.id)
                .put("from", from).put("to", toParam).put("created", mStore.now())
                .put("email", c.text("email")).put("name", c.text("name"))
                .put("gender", c.text("gender")).put("birthday", c.text("birthday"))
                .put("count", count).put("url", c.base + "v2/reports/" + id);
        if (count > 0) {
            report.put("averageDuration", sumDuration / count);
        }
        if (values > 0) {
            report.put("averageValue", sumValue / values);
        }
        mStore.reports.add(report);
        return report;
    }

    private JsonNode reports(Call c) {
        Store.Account user = mStore.signedIn(c);
        ArrayNode data = Store.arr();
        for (int i = mStore.reports.size() - 1; i >= 0; i--) {
            ObjectNode r = mStore.reports.get(i);
            if (user.id.equals(r.path("userId").asText()) && c.var(0).equals(r.path("app").asText())) {
                data.add(r);
            }
        }
        return Store.obj().set("data", data);
    }

    private Call.Raw reportPage(Call c) {
        for (ObjectNode r : mStore.reports) {
            if (r.get("id").asText().equals(c.var(0))) {
                StringBuilder body = new StringBuilder("<ul>");
                for (String key : new String[]{"name", "from", "to", "count", "averageDuration", "averageValue"}) {
                    if (r.hasNonNull(key)) {
                        body.append("<li>").append(key).append(": ").append(Call.escape(r.get(key).asText())).append("</li>");
                    }
                }
                return BackendServer.html(r.get("app").asText() + " report", body.append("</ul>").toString());
            }
        }
        throw new Call.Failure(404, "No such report: " + c.var(0));
    }
}
