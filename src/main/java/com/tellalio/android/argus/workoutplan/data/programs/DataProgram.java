package com.tellalio.android.argus.workoutplan.data.programs;

/**
 * A workout-plan program as listed by the server (programs/v1/programs).
 */
public class DataProgram {

    private int mProgramId;
    public String serverId;
    public String programName;
    public String programDescription;
    public String programImage;

    public int getProgramId() {
        return mProgramId;
    }

    public void setProgramId(int programId) {
        mProgramId = programId;
    }
}
