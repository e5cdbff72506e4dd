/* Part of the stand-in for the app's backend server: the food database, food search and recipes. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Foods (the shipped foods.json catalogue plus users' own foods), search by text or barcode, search log, recipes.
 * As the app reckons, nutrition is given per unit of serving weight (per gram): kcal, and kg for nutrients
 * shown in g or mg (the app's nutritionalInfo.json).
 */
final class FoodRoutes {

    private final Store mStore;

    private FoodRoutes(Store store) {
        mStore = store;
    }

    static void register(BackendServer server, Store store) {
        FoodRoutes r = new FoodRoutes(store);
        server.on("GET", "v2/food/search", c -> r.search(c));
        server.on("POST", "v2/food/searchterm", c -> r.logSearch(c));
        server.on("POST", "v2/food", c -> r.saveFood(c));
        server.on("GET", "v2/food/([^/]+)", c -> r.food(c));
        server.on("GET", "v2/data/recipes", c -> r.recipes(c));
        server.on("POST", "v2/data/recipes", c -> r.saveRecipe(c, null));
        server.on("PUT", "v2/data/recipes/([^/]+)", c -> r.updateRecipe(c));
    }

    private static boolean visible(ObjectNode food, Store.Account user) {
        return !food.hasNonNull("userId") || food.get("userId").asText().equals(user.id);
    }

    private JsonNode food(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode food = mStore.foods.get(c.var(0));
        if (food == null || !visible(food, user) || food.path("deleted").asBoolean(false)) {
            throw new Call.Failure(404, "No such food: " + c.var(0));
        }
        return food;
    }

    /** Creates an own food; a posted catalogue food becomes the user's own copy (parent_id; e.g. to carry a barcode). */
    private JsonNode saveFood(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode sent = c.bodyObject().deepCopy();
        ObjectNode existing = sent.hasNonNull("id") ? mStore.foods.get(sent.get("id").asText()) : null;
        if (existing != null && user.id.equals(existing.path("userId").asText())) {
            sent.remove("userId");
            existing.setAll(sent);
            existing.put("modified", mStore.now());
            return existing;
        }
        ObjectNode food = Store.obj();
        if (existing != null && visible(existing, user)) {
            food.setAll(existing.deepCopy());
            food.put("parent_id", existing.get("id").asText());
        }
        food.setAll(sent);
        if (!food.hasNonNull("name")) {
            throw new Call.Failure(400, "A food needs a name");
        }
        if (!food.hasNonNull("calories") && food.path("nutrition").hasNonNull("calories")) {
            food.set("calories", food.get("nutrition").get("calories"));
        }
        food.put("id", mStore.newId("food")).put("userId", user.id).put("created", mStore.now());
        if (!food.hasNonNull("type")) {
            food.put("type", "food");
        }
        mStore.foods.put(food.get("id").asText(), food);
        return food;
    }

    private JsonNode search(Call c) {
        Store.Account user = mStore.signedIn(c);
        String query = c.text("s") != null ? c.text("s") : c.text("q");
        if (query == null) {
            throw new Call.Failure(400, "Missing search text \"s\"");
        }
        String q = query.toLowerCase(Locale.ROOT).trim();
        List<ObjectNode> starts = new ArrayList<>();
        List<ObjectNode> contains = new ArrayList<>();
        for (ObjectNode food : mStore.foods.values()) {
            if (!visible(food, user) || food.path("deleted").asBoolean(false)) {
                continue;
            }
            String name = food.path("name").asText("").toLowerCase(Locale.ROOT);
            String hay = name + " " + food.path("brand").asText("").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : q.split("\\s+")) {
                all &= hay.contains(w);
            }
            if (q.equals(food.path("barcode").asText()) || name.startsWith(q)) {
                starts.add(food);
            } else if (all) {
                contains.add(food);
            }
        }
        starts.addAll(contains);
        ArrayNode data = Store.arr();
        for (ObjectNode food : starts.subList(0, Math.min(50, starts.size()))) {
            data.add(food);
        }
        return Store.obj().put("searchTerm", query).set("results", data);
    }

    private JsonNode logSearch(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode entry = c.bodyObject().deepCopy();
        if (!entry.hasNonNull("searchTerm")) {
            throw new Call.Failure(400, "A search log needs a searchTerm");
        }
        String id = mStore.newId("q");
        entry.put("id", id).put("userId", user.id).put("created", mStore.now());
        mStore.searchLog.add(entry);
        return TextNode.valueOf(id);
    }

    private JsonNode recipes(Call c) {
        Store.Account user = mStore.signedIn(c);
        ArrayNode data = Store.arr();
        for (ObjectNode recipe : mStore.recipes.values()) {
            if (user.id.equals(recipe.path("userId").asText()) && !recipe.path("deleted").asBoolean(false)) {
                data.add(recipe);
            }
        }
        return Store.obj().set("data", data);
    }

    private JsonNode updateRecipe(Call c) {
        JsonNode recipe = saveRecipe(c, c.var(0));
        ObjectNode rv = Store.obj();
        rv.putArray("data").add(recipe);
        return rv;
    }

    /** Creates (id null) or updates a recipe; its calories and nutrition are summed from its foods when it lists any. */
    private JsonNode saveRecipe(Call c, String id) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode sent = c.bodyObject().deepCopy();
        ObjectNode recipe = id == null ? null : mStore.recipes.get(id);
        if (id != null && (recipe == null || !user.id.equals(recipe.path("userId").asText()))) {
            throw new Call.Failure(404, "No such recipe: " + id);
        }
        if (recipe == null) {
            if (!sent.hasNonNull("name")) {
                throw new Call.Failure(400, "A recipe needs a name");
            }
            recipe = Store.obj().put("id", mStore.newId("rc")).put("userId", user.id).put("type", "recipe")
                    .put("created", mStore.now());
            mStore.recipes.put(recipe.get("id").asText(), recipe);
        }
        sent.remove("id");
        sent.remove("userId");
        recipe.setAll(sent);
        JsonNode items = recipe.path("foods");
        if (items.isArray() && items.size() > 0) {
            double calories = 0;
            ObjectNode nutrition = Store.obj();
            for (JsonNode item : items) {
                double servings = item.path("numberOfServings").asDouble(1) * item.path("servingSize").path("servingWeight").asDouble(1);
                calories += item.path("calories").asDouble(0) * servings;
                for (Map.Entry<String, JsonNode> n : item.path("nutrition").properties()) {
                    nutrition.put(n.getKey(), nutrition.path(n.getKey()).asDouble(0) + n.getValue().asDouble(0) * servings);
                }
            }
            recipe.put("calories", calories).set("nutrition", nutrition);
        }
        recipe.put("modified", mStore.now());
        return recipe;
    }
}
