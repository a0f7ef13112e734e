package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.CommandService;

/**
 * Hands an SDK command to the command service.
 */
public final class CommandExecutor {

    private CommandExecutor() {
    }

    public static void execute(Context context, Intent commandIntent) {
        context.startService(commandIntent);
    }

    /** Runs a parsed command through the command service. */
    public static void execute(Context context, CommandModel command) {
        execute(context, new Intent(context, CommandService.class)
                .putExtra("com.lorvivel.android.EXTRA_COMMAND", command.command).putExtras(command.extras));
    }
}
