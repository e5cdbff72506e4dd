/* Part of the stand-in for the app's backend server: following, friends and people search. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Follow/unfollow, followers/following/friends lists, friend requests and their decisions, user search. */
final class CommunityRoutes {

    private final Store mStore;

    private CommunityRoutes(Store store) {
        mStore = store;
    }

    static void register(BackendServer server, Store store) {
        CommunityRoutes r = new CommunityRoutes(store);
        server.on("POST", "v2/following", c -> r.follow(c));
        server.on("GET", "v2/following", c -> r.list(c, "following"));
        server.on("GET", "v2/followers", c -> r.list(c, "followers"));
        server.on("GET", "v2/friends", c -> r.list(c, "friends"));
        server.on("POST", "v2/friendrequests", c -> r.sendRequest(c));
        server.on("GET", "v2/friendrequests", c -> r.requests(c));
        server.on("PUT", "v2/friendrequest/([^/]+)", c -> r.decide(c));
        server.on("GET", "v2/users", c -> r.search(c));
    }

    private JsonNode follow(Call c) {
        Store.Account me = mStore.signedIn(c);
        Store.Account other = mStore.account(c.required("followUserId"));
        if (other == me) {
            throw new Call.Failure(400, "You cannot follow yourself");
        }
        me.following.add(other.id);
        return Store.obj().put("followUserId", other.id).put("isFollowing", true).put("following", me.following.size());
    }

    private JsonNode list(Call c, String which) {
        Store.Account me = mStore.signedIn(c);
        Store.Account of = c.param("userId") != null ? mStore.account(c.param("userId")) : me;
        Collection<Store.Account> people = new ArrayList<>();
        if (which.equals("followers")) {
            people = mStore.followers(of);
        } else {
            for (String id : which.equals("friends") ? of.friends : of.following) {
                people.add(mStore.accounts.get(id));
            }
        }
        return pointers(people, me, c.base);
    }

    private JsonNode pointers(Collection<Store.Account> people, Store.Account viewer, String base) {
        ArrayNode data = Store.arr();
        for (Store.Account a : people) {
            data.add(mStore.pointer(a, viewer, base));
        }
        return Store.obj().set("data", data);
    }

    private JsonNode sendRequest(Call c) {
        Store.Account me = mStore.signedIn(c);
        JsonNode to = c.body.path("to");
        if (!to.isArray() || to.size() == 0) {
            throw new Call.Failure(400, "Expected {\"to\":[\"id:<userId>\"]}");
        }
        ObjectNode last = null;
        for (JsonNode target : to) {
            String t = target.asText();
            Store.Account other = t.startsWith("email:") ? mStore.accountByEmail(t.substring(6))
                    : mStore.account(t.startsWith("id:") ? t.substring(3) : t);
            if (other == null) {
                throw new Call.Failure(404, "No user with " + t);
            }
            if (other == me) {
                throw new Call.Failure(400, "You cannot befriend yourself");
            }
            if (me.friends.contains(other.id)) {
                throw new Call.Failure(409, "You are already friends with " + other.id);
            }
            String status = "pending";
            if (me.incomingRequests.remove(other.id) != null) {
                befriend(me, other);
                status = "accepted";
            } else if (!other.incomingRequests.containsKey(me.id)) {
                other.incomingRequests.put(me.id, Store.obj().put("from", me.id).put("to", other.id).put("created", mStore.now()));
            }
            last = mStore.pointer(other, me, c.base).put("status", status).put("from", me.id).put("to", other.id);
        }
        return last;
    }

    private static void befriend(Store.Account a, Store.Account b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    private JsonNode requests(Call c) {
        Store.Account me = mStore.signedIn(c);
        ArrayNode data = Store.arr();
        for (ObjectNode request : me.incomingRequests.values()) {
            ObjectNode p = mStore.pointer(mStore.accounts.get(request.get("from").asText()), me, c.base);
            data.add(p.put("status", "pending").setAll(request));
        }
        return Store.obj().set("data", data);
    }

    private JsonNode decide(Call c) {
        Store.Account me = mStore.signedIn(c);
        Store.Account other = mStore.account(c.var(0));
        String status = c.required("status");
        switch (status) {
            case "accepted":
                if (me.incomingRequests.remove(other.id) == null) {
                    throw new Call.Failure(404, "No friend request from " + other.id);
                }
                befriend(me, other);
                break;
            case "ignored":
                if (me.incomingRequests.remove(other.id) == null) {
                    throw new Call.Failure(404, "No friend request from " + other.id);
                }
                break;
            case "revoked":
                if (other.incomingRequests.remove(me.id) == null && !me.friends.remove(other.id)) {
                    throw new Call.Failure(404, "No friend request to or friendship with " + other.id);
                }
                other.friends.remove(me.id);
                break;
            default:
                throw new Call.Failure(400, "Unknown decision: " + status);
        }
        return mStore.pointer(other, me, c.base).put("status", status);
    }

    private JsonNode search(Call c) {
        Store.Account me = mStore.signedIn(c);
        String query = c.text("s") != null ? c.text("s") : c.text("users");
        if (query == null) {
            throw new Call.Failure(400, "Missing search text \"s\"");
        }
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Store.Account> found = new ArrayList<>();
        for (Store.Account a : mStore.accounts.values()) {
            String hay = (a.name() + " " + a.email + " " + a.profile.path("first_name").asText("") + " "
                    + a.profile.path("last_name").asText("")).toLowerCase(Locale.ROOT);
            boolean all = a != me;
            for (String w : words) {
                all &= hay.contains(w);
            }
            if (all && found.size() < 50) {
                found.add(a);
            }
        }
        return pointers(found, me, c.base);
    }
}
