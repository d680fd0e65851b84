/*
 * Runs an update check through TesterLiveUpdateCoordinator when the job scheduler starts this job,
 * and reports completion back to the scheduler. onStartJob stores the parameters in activeJobs
 * under the job id, then maps the coordinator's outcome either to keeping the job running until a
 * callback finishes it on the main thread, or to finishing it at once. activeJobs is guarded by
 * activeLock and is compared by instance. Callbacks that arrive after onStopJob, or after a newer
 * start of the same id, therefore skip jobFinished.
 */
package de.midedor.petapp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TesterLiveUpdateJobService extends JobService {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object activeLock = new Object();
    private final Map<Integer, JobParameters> activeJobs = new HashMap<>();

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        synchronized (activeLock) { activeJobs.put(parameters.getJobId(), parameters); }
        int outcome = TesterLiveUpdateCoordinator.requestCheck(this, false,
                new TesterLiveUpdateCoordinator.Callback() {
            @Override
            public void onComplete(TesterLiveUpdateCoordinator.Snapshot snapshot) {
                // The next run is scheduled only while this job is still active and the snapshot
                // does not ask for a retry; a retry is instead requested through jobFinished.
                if (isActive(parameters) && !snapshot.retryWhenValidated) {
                    TesterLiveUpdateCoordinator.scheduleNextFromFinishedJob(TesterLiveUpdateJobService.this,
                            parameters.getJobId());
                }
                // jobFinished is posted to the main thread, and the active check is repeated there
                // because onStopJob may have run in between.
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (!isActive(parameters)) return;
                        forget(parameters);
                        jobFinished(parameters, snapshot.retryWhenValidated);
                    }
                });
            }
        });
        // A started or joined check keeps the job running until the callback calls jobFinished.
        if (outcome == TesterLiveUpdateCoordinator.REQUEST_STARTED
                || outcome == TesterLiveUpdateCoordinator.REQUEST_JOINED) return true;
        if (outcome == TesterLiveUpdateCoordinator.REQUEST_OFFLINE
                || outcome == TesterLiveUpdateCoordinator.REQUEST_UNAVAILABLE) {
            // Finish asynchronously and ask the scheduler to reschedule the job.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isActive(parameters)) return;
                    forget(parameters);
                    jobFinished(parameters, true);
                }
            });
            return true;
        }
        // A check that is not due schedules the next run itself. Every other remaining outcome ends
        // the job without scheduling.
        if (outcome == TesterLiveUpdateCoordinator.REQUEST_NOT_DUE) {
            TesterLiveUpdateCoordinator.scheduleNextFromFinishedJob(this, parameters.getJobId());
        }
        forget(parameters);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        forget(parameters);
        return true;
    }

    private boolean isActive(JobParameters parameters) {
        synchronized (activeLock) { return activeJobs.get(parameters.getJobId()) == parameters; }
    }

    private void forget(JobParameters parameters) {
        synchronized (activeLock) {
            // Removal happens only when the stored instance is this one, so a late call cannot
            // remove a newer job with the same id.
            if (activeJobs.get(parameters.getJobId()) == parameters) activeJobs.remove(parameters.getJobId());
        }
    }
}
