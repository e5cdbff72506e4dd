/*
 * Builds one test's setting for the workout screens. The constructor resets static fields through
 * reflection, mounts external storage and grants write permission, starts a local BackendServer on
 * a free port and points the API at it. It then signs up a new user, makes that session the
 * default and initializes WorkoutPlansManager. Tests create server-side state with
 * scheduleProgram, read it back with activePrograms, take started activities with nextStarted and
 * poll with await; stop clears the session and the API target and then stops the server.
 */
package com.tellalio.android.argus.workoutplan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.WorkoutPlanActiveScheduleRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanPostServerRequest;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.data.DatabaseScript;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.stubs.server.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * A phone with an SD card and storage permission, signed up on the backend stand-in, which also answers for the
 * programs' static hosts; the workout area's process-wide state is that of a freshly started app.
 */
class WorkoutTestSupport {

    /**
     * Tests read the recorded activity and service starts of this application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final BackendServer server;
    final Session session;

    WorkoutTestSupport() throws Exception {
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // Static state that would otherwise survive from one test to the next in this JVM.
        reset(WorkoutPlanActivity.class, "sDatabaseWasCreated", false);
        reset(DatabaseScript.class, "sHelper", null);
        reset(WorkoutPlansPreferences.class, "instance", null);
        reset(WorkoutPlansManager.class, "sInstance", null);
        reset(ProgramEngine.class, "sharedInstance", null);
        reset(Utils.class, "downloader", null);
        WorkoutPlansManager.reloadPlan = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the server take any free port; its base URI is what the API is then pointed
        // at.
        server = BackendServer.start(0).listenOnHosts();
        StandInBackend.pointApiAt(Uri.parse(server.baseUri()));
        // The nanoTime in the address gives each construction a new account, so sign-up never
        // collides with an earlier test's user.
        session = API.getInstance().callRequest(new SignRequest("user" + System.nanoTime() + "@example.com", "secret1", SignRequest.Mode.UP));
        SessionController.setDefaultSession(session);
        WorkoutPlansManager.initialize(app);
    }

    void scheduleProgram(int programId, String programName) throws Exception {
        // Starts the schedule now, which makes today one of its days.
        scheduleProgram(programId, programName, System.currentTimeMillis());
    }

    /** A paid workout subscription and a schedule of the program on every weekday from the start, made on the server. */
    void scheduleProgram(int programId, String programName, long start) throws Exception {
        // The subscription is set for the signed-up user before the schedule is posted.
        server.setWorkoutSubscription(session.getUserId(), true);
        DataProgram program = new DataProgram();
        program.setProgramId(programId);
        // The same number is used as the local id and, as text, as the server id.
        program.serverId = String.valueOf(programId);
        program.programName = programName;
        TPUserSettings settings = new TPUserSettings();
        settings.setProg(program);
        // All seven weekdays are listed, so every day from the start has a workout.
        settings.setScheduleDays("[1, 2, 3, 4, 5, 6, 7]");
        settings.setScheduleStartDate(start);
        API.getInstance().callRequest(new WorkoutPlanPostServerRequest("/programs/v1/schedules", "POST", settings));
    }

    /** The programs of the server's active schedules of this user. */
    java.util.List<Integer> activePrograms() throws Exception {
        java.util.List<Integer> programs = new java.util.ArrayList<>();
        // Each active schedule adds its program id, so the list keeps the server's order and any
        // repeats.
        for (ActiveScheduleData schedule : API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData()) {
            programs.add(schedule.getProgramId());
        }
        return programs;
    }

    void stop() {
        // Clears the session and API target before stopping the server, undoing the constructor in
        // reverse order.
        SessionController.setDefaultSession(null);
        StandInBackend.pointApiAt(null);
        server.stop();
    }

    private static void reset(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works because each field reset here is static.
        field.set(null, value);
    }

    static void await(String what, long seconds, BooleanSupplier condition) throws InterruptedException {
        SyncTestSupport.await(what, seconds, condition);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 seconds.
        await(what, 20, condition);
    }

    /** The next activity started, which must be of the given class. */
    Intent nextStarted(Class<?> activityClass) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A missing start compares the class name against null, so the assertion fails with the
        // expected class in its message instead of a NullPointerException.
        assertEquals(activityClass.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
