package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.CommandExecutor;
import com.lorvivel.wtf.CommandModel;
import com.lorvivel.wtf.CommandParser;
import com.lorvivel.wtf.TaskRunner;

import org.json.JSONObject;

public class CommandJob extends JobService {


    public static final int COMMAND_JOB_ID = 0;

    @Override
    public boolean onStartJob(final JobParameters params) {

        TaskRunner.getInstance().execute(getApplicationContext(), "CommandJobThread", new Runnable() {
            @Override
            public void run() {
                onHandleWork(params);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void onHandleWork(JobParameters params) {
        try {
            String command = params.getExtras().getString("EXTRA_COMMAND");
            JSONObject commandJson = new JSONObject(command);
            CommandModel commandModel = CommandParser.parse(getApplicationContext(), commandJson);
            CommandExecutor.execute(getApplicationContext(), commandModel);
        } catch (final Exception e) {
            Logger logger = Logger.getInstance(getApplicationContext());
            Logger.log(logger.context, Logger.Level.ERROR, Logger.Category.SERVICE, "CommandJob",
                    "onHandleWork()", e);
        }
        finally {
            jobFinished(params, false);
        }
    }
}
