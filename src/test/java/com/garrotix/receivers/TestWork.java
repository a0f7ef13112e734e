package com.garrotix.receivers;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executors;

/**
 * The WorkManager that androidx.startup's provider sets up on a device (the libraries' manifests
 * are not merged here), made anew for each test's application.
 */
public final class TestWork {
    private TestWork() {
    }

    public static void startWorkManager(Context context) {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor())
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }
}
