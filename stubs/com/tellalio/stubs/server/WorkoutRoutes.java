/* Part of the stand-in for the app's backend server: workout-plan subscription, programs and schedules. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The workout-plan subscription, the shipped programs.json (programs and their workouts) and users' schedules. */
final class WorkoutRoutes {

    private static final long DAY = 24L * 3600 * 1000;

    private final Store mStore;
    private final Map<String, ObjectNode> mPrograms = new LinkedHashMap<>();
    private final Map<String, ObjectNode> mWorkouts = new LinkedHashMap<>();

    private WorkoutRoutes(Store store) {
        mStore = store;
        JsonNode data = Store.loadResource("programs.json");
        for (JsonNode p : data.get("programs")) {
            mPrograms.put(p.get("programId").asText(), (ObjectNode) p);
        }
        for (JsonNode w : data.get("workouts")) {
            ObjectNode workout = (ObjectNode) w;
            workout.put("calories", defaultCalories(workout));
            mWorkouts.put(w.get("uuid").asText(), workout);
        }
    }

    static void register(BackendServer server, Store store) {
        WorkoutRoutes r = new WorkoutRoutes(store);
        server.on("GET", "v2/assets/com\\.fitnessbuddy\\.premium", c -> r.subscription(c));
        server.on("POST", "programs/v1/schedules", c -> r.saveSchedule(c, null));
        server.on("PUT", "programs/v1/schedules/([^/]+)", c -> r.saveSchedule(c, c.var(0)));
        server.on("GET", "programs/v1/schedules/active", c -> r.active(c));
        server.on("GET", "programs/v1/schedules/([^/]+)/state", c -> r.state(c));
        server.on("POST", "programs/v1/schedules/([^/]+)/log", c -> r.log(c));
        server.on("PUT", "programs/v1/schedules/([^/]+)/cancel", c -> r.cancel(c));
        server.on("GET", "programs/v1/programs", c -> r.programs(c));
        server.on("GET", "programs/v1/programs/([^/]+)", c -> r.programWorkouts(c));
        server.on("GET", "programs/v1/programs/([^/]+)/workouts/([^/]+)", c -> r.programWorkoutExercises(c));
        server.on("GET", "programs/v1/workouts/([^/]+)", c -> r.workout(c.var(0)));
        server.on("GET", "programs/v1/workouts/([^/]+)/details", c -> r.workoutDetails(c));
        server.on("GET", "workout_programs/freeplay-workouts/freeplay_list\\.json", c -> r.freePlayList());
        server.on("GET", "workout_programs/freeplay-workouts/([^/]+)\\.json", c -> r.workout(c.var(0)));
    }

    private JsonNode subscription(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode rv = Store.obj().put("status", user.workoutSubscription ? "active" : "inactive");
        ArrayNode assets = rv.putArray("assets");
        if (user.workoutSubscription) {
            assets.add("com.fitnessbuddy.premium");
        }
        return rv;
    }

    private static JsonNode first(JsonNode node, String... paths) {
        for (String path : paths) {
            JsonNode n = node;
            for (String key : path.split("\\.")) {
                n = n.path(key);
            }
            if (!n.isMissingNode() && !n.isNull()) {
                return n;
            }
        }
        return null;
    }

    /** Creates (id null) or updates a schedule from the posted settings; a new one replaces the active one. */
    private JsonNode saveSchedule(Call c, String id) {
        Store.Account user = mStore.signedIn(c);
        JsonNode settings = c.bodyObject();
        ObjectNode schedule = id == null ? null : ownSchedule(user, id);
        JsonNode program = first(settings, "prog.programId", "prog.serverId", "program_id");
        if (schedule == null && program == null) {
            throw new Call.Failure(400, "A schedule needs a program");
        }
        if (program != null && !mPrograms.containsKey(program.asText())) {
            throw new Call.Failure(404, "No such program: " + program.asText());
        }
        if (schedule == null) {
            for (ObjectNode s : mStore.schedules.values()) {
                if (user.id.equals(s.get("userId").asText()) && "active".equals(s.get("status").asText())) {
                    s.put("status", "replaced");
                }
            }
            schedule = Store.obj().put("schedule_id", mStore.newId("ws")).put("userId", user.id)
                    .put("status", "active").put("created", mStore.now());
            schedule.putArray("logged");
            mStore.schedules.put(schedule.get("schedule_id").asText(), schedule);
        }
        if (program != null) {
            schedule.put("program_id", program.asText());
        }
        JsonNode days = first(settings, "scheduleDays", "schedule_days");
        JsonNode goal = first(settings, "goal");
        JsonNode experience = first(settings, "workoutExperience", "experience");
        JsonNode start = first(settings, "scheduleStartDate", "schedule_start_date");
        if (days != null) {
            schedule.put("days", days.isTextual() ? days.asText() : days.toString());
        }
        if (goal != null) {
            schedule.set("goal", goal);
        }
        if (experience != null) {
            schedule.set("experience", experience);
        }
        if (start != null || !schedule.has("start")) {
            schedule.put("start", start != null ? start.asLong() : mStore.now());
        }
        schedule.put("modified", mStore.now());
        return Store.obj().put("schedule_id", schedule.get("schedule_id").asText());
    }

    private ObjectNode ownSchedule(Store.Account user, String id) {
        ObjectNode s = mStore.schedules.get(id);
        if (s == null || !user.id.equals(s.get("userId").asText())) {
            throw new Call.Failure(404, "No such schedule: " + id);
        }
        return s;
    }

    private JsonNode active(Call c) {
        Store.Account user = mStore.signedIn(c);
        ObjectNode rv = Store.obj();
        ArrayNode data = rv.putArray("data");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (ObjectNode s : mStore.schedules.values()) {
            if (user.id.equals(s.get("userId").asText()) && "active".equals(s.get("status").asText())) {
                ObjectNode program = mPrograms.get(s.get("program_id").asText());
                ObjectNode d = data.addObject().put("id", s.get("schedule_id").asText())
                        .put("program_id", program.get("programId").asInt())
                        .put("program_name", program.get("programName").asText())
                        .put("program_desc", program.get("programDescription").asText());
                ArrayNode days = d.putArray("schedule_days");
                for (int day : weekdays(s.path("days").asText(""))) {
                    days.add(day);
                }
                d.set("goal", s.get("goal"));
                d.set("experience", s.get("experience"));
                d.put("schedule_start_date", format.format(new Date(s.get("start").asLong())));
            }
        }
        return rv;
    }

    /** Where the schedule stands: the next workout of the program after those logged, and when it is due. */
    private JsonNode state(Call c) {
        ObjectNode s = ownSchedule(mStore.signedIn(c), c.var(0));
        JsonNode workouts = mPrograms.get(s.get("program_id").asText()).get("workouts");
        ArrayNode logged = (ArrayNode) s.get("logged");
        int done = logged.size();
        ObjectNode rv = Store.obj().put("workout_number", Math.min(done + 1, workouts.size()))
                .put("workout_count", workouts.size());
        if (done < workouts.size() && "active".equals(s.get("status").asText())) {
            rv.put("workout", workouts.get(done).asText());
            long from = done == 0 ? s.get("start").asLong() : logged.get(done - 1).get("logged").asLong() + DAY;
            rv.put("next_workout_timestamp", nextTrainingDay(from, s.path("days").asText("")) / 1000);
        }
        return rv;
    }

    /** The start (UTC) of the first day at or after the given time whose weekday (Calendar.DAY_OF_WEEK) is listed in days. */
    private static long nextTrainingDay(long from, String days) {
        Set<Integer> weekdays = weekdays(days);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        day.setTimeInMillis(from - from % DAY);
        for (int i = 0; i < 7 && !weekdays.isEmpty() && !weekdays.contains(day.get(Calendar.DAY_OF_WEEK)); i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day.getTimeInMillis();
    }

    /** The numbers in a schedule's days text such as "[2, 4, 6]". */
    private static Set<Integer> weekdays(String days) {
        Set<Integer> rv = new LinkedHashSet<>();
        Matcher m = Pattern.compile("\\d+").matcher(days);
        while (m.find()) {
            rv.add(Integer.parseInt(m.group()));
        }
        return rv;
    }

    private JsonNode log(Call c) {
        ObjectNode s = ownSchedule(mStore.signedIn(c), c.var(0));
        String workout = c.required("workout_id");
        JsonNode workouts = mPrograms.get(s.get("program_id").asText()).get("workouts");
        ArrayNode logged = (ArrayNode) s.get("logged");
        for (int i = 0; i < logged.size(); i++) {
            if (logged.get(i).get("workout_id").asText().equals(workout)) {
                return Store.obj().put("logged", true).put("workout_number", i + 1);
            }
        }
        if (!"active".equals(s.get("status").asText()) || logged.size() >= workouts.size()) {
            throw new Call.Failure(409, "This schedule is not running");
        }
        if (!workouts.get(logged.size()).asText().equals(workout)) {
            throw new Call.Failure(409, "The next workout of this schedule is " + workouts.get(logged.size()).asText());
        }
        logged.addObject().put("workout_id", workout).put("logged", mStore.now());
        return Store.obj().put("logged", true).put("workout_number", logged.size());
    }

    private JsonNode cancel(Call c) {
        ObjectNode s = ownSchedule(mStore.signedIn(c), c.var(0));
        boolean wasActive = "active".equals(s.get("status").asText());
        s.put("status", "canceled").put("modified", mStore.now());
        return Store.obj().put("canceled", wasActive);
    }

    private JsonNode programs(Call c) {
        mStore.signedIn(c);
        ObjectNode rv = Store.obj();
        ArrayNode data = rv.putArray("data");
        for (ObjectNode p : mPrograms.values()) {
            data.add(p.deepCopy().without("workouts"));
        }
        return rv;
    }

    private ObjectNode program(String id) {
        ObjectNode p = mPrograms.get(id);
        if (p == null) {
            throw new Call.Failure(404, "No such program: " + id);
        }
        return p;
    }

    private JsonNode programWorkouts(Call c) {
        mStore.signedIn(c);
        ObjectNode rv = Store.obj();
        ArrayNode data = rv.putArray("data");
        for (JsonNode id : program(c.var(0)).get("workouts")) {
            data.add(mWorkouts.get(id.asText()));
        }
        return rv;
    }

    private JsonNode programWorkoutExercises(Call c) {
        mStore.signedIn(c);
        for (JsonNode id : program(c.var(0)).get("workouts")) {
            if (id.asText().equals(c.var(1))) {
                return Store.obj().set("exercises", mWorkouts.get(id.asText()).get("exerciseList"));
            }
        }
        throw new Call.Failure(404, "Program " + c.var(0) + " has no workout " + c.var(1));
    }

    private ObjectNode workout(String id) {
        ObjectNode w = mWorkouts.get(id);
        if (w == null) {
            throw new Call.Failure(404, "No such workout: " + id);
        }
        return w;
    }

    /** Calories of a workout for a 70 kg person: MET x kg x hours. */
    private static long defaultCalories(ObjectNode w) {
        return Math.round(w.get("met").asDouble() * 70 * w.get("workoutDuration").asDouble() / 60);
    }

    private JsonNode workoutDetails(Call c) {
        ObjectNode w = workout(c.var(0));
        ObjectNode rv = Store.obj().put("uuid", w.get("uuid").asText()).put("workoutName", w.get("workoutName").asText());
        rv.set("exercises", w.get("exerciseList"));
        return rv.put("workout_met", w.get("met").asDouble()).put("workout_duration", w.get("workoutDuration").asDouble())
                .put("workout_cal_default", defaultCalories(w));
    }

    private JsonNode freePlayList() {
        ObjectNode rv = Store.obj();
        ArrayNode list = rv.putArray("workouts");
        for (ObjectNode w : mWorkouts.values()) {
            if (w.path("freePlay").asBoolean(false)) {
                list.add(w);
            }
        }
        return rv;
    }
}
