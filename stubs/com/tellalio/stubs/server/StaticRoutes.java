/*
 * Part of the stand-in for the app's backend server: the workout programs' static files, which the app fetches from
 * fixed hosts (assets.example, images.example, assets.images.example, static.images.example,
 * static.images-host.example; see BackendServer.listenOnHosts). Images are drawn on request, one solid shape each;
 * exercise videos and audio cues are copies of two short clips shipped here (clip-video.mp4, clip-audio.mp4).
 */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Banners, cards, backgrounds, thumbnails and step images, the purchase page, exercise videos and the audio pack. */
final class StaticRoutes {

    private static final String PROGRAMS = "workout_programs/";
    /** The app's cue list, which names the music tracks and the cue clips that the player picks from. */
    private static final String CUE_LIST = "src/main/assets/musicplayer.json";

    private final Set<String> mProgramNames = new LinkedHashSet<>();
    private final Set<String> mWorkouts = new LinkedHashSet<>();
    private final Set<String> mExercises = new LinkedHashSet<>();
    private final Set<String> mVideos = new LinkedHashSet<>();
    private byte[] mAudioPack;

    private StaticRoutes() {
        JsonNode data = Store.loadResource("programs.json");
        for (JsonNode p : data.get("programs")) {
            mProgramNames.add(p.get("programName").asText().replace(" ", "_"));
        }
        for (JsonNode w : data.get("workouts")) {
            mWorkouts.add(w.get("workout").asText());
            for (JsonNode e : w.get("exerciseList")) {
                mExercises.add(e.get("exercise_name").asText());
                for (Iterator<JsonNode> v = e.path("exercise_video_json").elements(); v.hasNext(); ) {
                    mVideos.add(v.next().asText());
                }
            }
        }
    }

    static void register(BackendServer server) {
        StaticRoutes r = new StaticRoutes();
        server.on("GET", PROGRAMS + "assets_android/audio_assets_mp4\\.zip", c -> r.audioPack());
        server.on("GET", PROGRAMS + "assets_android/(.+)\\.mp4", c -> r.video(c.var(0)));
        server.on("GET", PROGRAMS + "program-intro-cards/(.+)-(Banner|Card)\\.png",
                c -> r.image(c.var(0) + "-" + c.var(1) + ".png", r.mProgramNames.contains(c.var(0))));
        server.on("GET", PROGRAMS + "program-backgrounds/(.+)\\.jpg", c -> r.image(c.var(0) + ".jpg", r.mWorkouts.contains(c.var(0))));
        server.on("GET", PROGRAMS + "program-purchase-instantfitness/discount_banner\\.png", c -> r.image("discount_banner.png", true));
        server.on("GET", PROGRAMS + "program-purchase/purchase-large\\.html", c -> r.purchasePage());
        server.on("GET", "app_images/img_v5\\.0/thumbs/thumb-(.+)-a\\.jpg", c -> r.image(c.var(0) + ".jpg", r.mExercises.contains(c.var(0))));
        server.on("GET", "app_images/fitness_img_v5\\.0/([^/]+\\.jpg)", c -> r.image(c.var(0), true));
    }

    /** A light image of the given name with one solid shape whose colour follows from the name. */
    private Call.Raw image(String name, boolean known) throws IOException {
        if (!known) {
            throw new Call.Failure(404, "No such image: " + name);
        }
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 200, 120);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
        g.fillOval(60, 20, 80, 80);
        g.dispose();
        boolean png = name.endsWith(".png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        return new Call.Raw(png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private Call.Raw video(String name) throws IOException {
        if (!mVideos.contains(name)) {
            throw new Call.Failure(404, "No such video: " + name);
        }
        return new Call.Raw("video/mp4", clip("clip-video.mp4"));
    }

    /** The page behind the program overview: the programs and a start link, whose version the app reads back. */
    private Call.Raw purchasePage() {
        StringBuilder body = new StringBuilder("<input type=\"hidden\" id=\"version\" value=\"purchase-large-1\"><ul>");
        for (String name : mProgramNames) {
            body.append("<li>").append(Call.escape(name.replace("_", " "))).append("</li>");
        }
        body.append("</ul><a id=\"start\" href=\"#start\">Start a program</a>");
        return BackendServer.html("Workout programs", body.toString());
    }

    /** A zip of one audio clip under every name the player plays: the cue list's clips and music, numbers, exercises. */
    private synchronized Call.Raw audioPack() throws IOException {
        if (mAudioPack == null) {
            Set<String> names = new LinkedHashSet<>();
            JsonNode cues;
            try (InputStream in = new FileInputStream(CUE_LIST)) {
                cues = Store.MAPPER.readTree(in);
            }
            for (Iterator<Map.Entry<String, JsonNode>> i = cues.fields(); i.hasNext(); ) {
                for (JsonNode clip : i.next().getValue()) {
                    names.add(clip.isObject() ? clip.get("filename").asText() : clip.asText());
                }
            }
            for (String fixed : new String[]{"Audio-SetWords-set", "Audio-SetWords-just one set", "Audio-Reps-rep",
                    "Audio-Reps-reps", "Audio-Time-seconds", "Audio-Time-minutes", "Audio-IntroductionAgain-our next exercise is",
                    "Audio-Introduction-the first exercise is", "Audio-ExerciseName-Bodyweight Shuffle"}) {
                names.add(fixed);
            }
            for (int n = 1; n <= 120; n++) {
                names.add("Audio-Number-" + n);
            }
            for (int n : new int[]{180, 240, 300}) {
                names.add("Audio-Number-" + n);
            }
            for (int n = 1; n <= 9; n++) {
                names.add("Audio-LastExercise-10-" + n);
            }
            for (String exercise : mExercises) {
                names.add("Audio-ExerciseName-" + exercise);
                names.add("Audio-ExerciseDescription-" + exercise + "-1-1");
                names.add("Audio-ExerciseTip-" + exercise + "-1-1");
            }
            byte[] clip = clip("clip-audio.mp4");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(buffer, StandardCharsets.UTF_8)) {
                for (String name : names) {
                    zip.putNextEntry(new ZipEntry(name + ".mp4"));
                    zip.write(clip);
                    zip.closeEntry();
                }
            }
            mAudioPack = buffer.toByteArray();
        }
        return new Call.Raw("application/zip", mAudioPack);
    }

    private static byte[] clip(String name) throws IOException {
        try (InputStream in = Store.open(name)) {
            return BackendServer.readAll(in);
        }
    }
}
