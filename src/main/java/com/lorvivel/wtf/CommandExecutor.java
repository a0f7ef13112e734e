package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;

/**
 * Hands an SDK command to the command service.
 */
public final class CommandExecutor {

    private CommandExecutor() {
    }

    public static void execute(Context context, Intent commandIntent) {
        context.startService(commandIntent);
    }
}
