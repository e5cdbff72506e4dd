package com.tellalio.android.sleeptime.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * The sleep-depth algorithm, fed with accelerometer samples in g (z negated, so a phone lying face
 * down reads about +1). The movement between samples is averaged per five-minute epoch, smoothed
 * over the neighbouring epochs and scaled against a fixed movement level, AWAKE_G, which reads as 1:
 * as Measurement reads it, 0.9 and above is awake and below 0.4 is deep sleep. The state is
 * process-wide, as it was in the native library: FragmentClock makes a new instance each time it
 * sets up its views, also while a night is being recorded.
 */
public class AlgorithmInterface {

    /** Five minutes, so that a night gives about a hundred points, as many as SleepGraph draws. */
    private static final long EPOCH_MS = 5 * 60 * 1000;
    /** Epochs on each side taken into the smoothed value. */
    private static final int SMOOTHING = 2;
    private static final float FACE_DOWN_G = 0.7f;
    /** A change between two samples that only a shake gives; turning the phone over gives 2 g. */
    private static final float SHAKE_G = 2.5f;
    /** The average change between two samples, in g, of an epoch spent awake: a sleeper turning over. */
    private static final double AWAKE_G = 0.1;
    /** SleepGraph shows 0 as missing data, so an epoch without movement gets this value. */
    private static final double FLOOR = 0.05;
    private static final double WAKE = 0.9;

    /** Per epoch: {timestamp of its first sample, summed movement, sample count}. */
    private static final List<double[]> sEpochs = new ArrayList<double[]>();
    private static float[] sLast;
    private static long sLastTimestamp;
    private static boolean sFaceDown;
    private static double sMaxMovement;

    public void init() {
        sEpochs.clear();
        sLast = null;
        sFaceDown = false;
        sMaxMovement = 0;
    }

    /**
     * Returns flags: 0x01 turned face down, 0x02 turned face up, 0x04 wake-up requested (the epoch
     * that just ended was as restless as an awake one of this night), 0x08 snooze requested (a shake).
     */
    public int addSample(float x, float y, float z, long timestamp) {
        int flags = 0;
        if (!sFaceDown && z > FACE_DOWN_G) {
            sFaceDown = true;
            flags |= 0x01;
        } else if (sFaceDown && z < -FACE_DOWN_G) {
            sFaceDown = false;
            flags |= 0x02;
        }
        double[] epoch = sEpochs.isEmpty() ? null : sEpochs.get(sEpochs.size() - 1);
        if (epoch == null || timestamp - epoch[0] >= EPOCH_MS) {
            if (epoch != null && epoch[2] > 0) {
                double movement = epoch[1] / epoch[2];
                sMaxMovement = Math.max(sMaxMovement, movement);
                if (sEpochs.size() > 2 * SMOOTHING && movement >= WAKE * Math.max(sMaxMovement, AWAKE_G)) {
                    flags |= 0x04;
                }
            }
            epoch = new double[] { timestamp, 0, 0 };
            sEpochs.add(epoch);
        }
        if (sLast != null) {
            double change = Math.sqrt((x - sLast[0]) * (x - sLast[0]) + (y - sLast[1]) * (y - sLast[1])
                    + (z - sLast[2]) * (z - sLast[2]));
            epoch[1] += change;
            epoch[2]++;
            if (change > SHAKE_G) {
                flags |= 0x08;
            }
        }
        sLast = new float[] { x, y, z };
        sLastTimestamp = timestamp;
        return flags;
    }

    /**
     * Rows of {timestamp ms, sleep depth} for the night since {@link #init()}, one an epoch and a
     * last one at the last sample; null when there is none.
     */
    public double[][] getData() {
        int count = sEpochs.size();
        if (count == 0) {
            return null;
        }
        double[] movement = new double[count];
        for (int i = 0; i < count; i++) {
            double[] epoch = sEpochs.get(i);
            movement[i] = epoch[2] > 0 ? epoch[1] / epoch[2] : 0;
        }
        double[] smoothed = new double[count];
        for (int i = 0; i < count; i++) {
            int from = Math.max(0, i - SMOOTHING);
            int to = Math.min(count - 1, i + SMOOTHING);
            for (int j = from; j <= to; j++) {
                smoothed[i] += movement[j] / (to - from + 1);
            }
        }
        boolean closing = sLastTimestamp > sEpochs.get(count - 1)[0];
        double[][] rows = new double[closing ? count + 1 : count][];
        for (int i = 0; i < count; i++) {
            rows[i] = new double[] { sEpochs.get(i)[0], FLOOR + (1 - FLOOR) * Math.min(1, smoothed[i] / AWAKE_G) };
        }
        if (closing) {
            rows[count] = new double[] { sLastTimestamp, rows[count - 1][1] };
        }
        return rows;
    }
}
