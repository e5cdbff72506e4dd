/* Part of the stand-in for the app's backend server: the older sleep screens' API at https://api.example/v1/. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

/** The app settings that the v1 clock fetches and the attachments (Sleep Lab screenshots) that a share uploads. */
final class CommonApiRoutes {

    private final Store mStore;

    private CommonApiRoutes(Store store) {
        mStore = store;
    }

    static void register(BackendServer server, Store store) {
        CommonApiRoutes r = new CommonApiRoutes(store);
        server.on("GET", "v1/settings", c -> r.settings(c));
        server.on("POST", "v1/attachment", c -> r.upload(c));
        server.on("GET", "v1/attachment/(\\d+)", c -> r.attachment(c));
    }

    private JsonNode settings(Call c) {
        return Store.obj().put("serverTime", mStore.now()).put("shareUrl", c.base + "v1/share")
                .put("attachmentUrl", c.base + "v1/attachment/").put("attachments", mStore.attachments.size());
    }

    /** Keeps the multipart part "content" and answers its number, which the share link names. */
    private JsonNode upload(Call c) {
        Call.Part part = c.parts.get("content");
        if (part == null || part.data.length == 0) {
            throw new Call.Failure(400, "Expected a multipart part named \"content\"");
        }
        int id = mStore.attachments.size() + 1;
        String type = part.type != null ? part.type : "application/octet-stream";
        mStore.attachments.add(new Store.Photo(String.valueOf(id), type, part.data));
        return Store.obj().put("id", id).put("privacy", c.param("privacy")).put("size", part.data.length);
    }

    private Call.Raw attachment(Call c) {
        int id = Integer.parseInt(c.var(0));
        if (id < 1 || id > mStore.attachments.size()) {
            throw new Call.Failure(404, "No such attachment: " + id);
        }
        Store.Photo photo = mStore.attachments.get(id - 1);
        return new Call.Raw(photo.type, photo.data);
    }
}
