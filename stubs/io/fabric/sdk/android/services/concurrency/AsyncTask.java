// Stand-in for Fabric's AsyncTask (Fabric SDK, not served); the platform AsyncTask does the work.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
