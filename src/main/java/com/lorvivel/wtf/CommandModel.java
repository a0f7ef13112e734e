package com.lorvivel.wtf;

import android.os.Bundle;

/**
 * One SDK command: its number (as the command service reads it from
 * "com.lorvivel.android.EXTRA_COMMAND") and its arguments by name.
 */
public final class CommandModel {

    public final int command;
    public final Bundle extras;

    public CommandModel(int command, Bundle extras) {
        this.command = command;
        this.extras = extras;
    }
}
