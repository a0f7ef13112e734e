package com.lorvivel.android.database;

/**
 * The SDK's helper for queries through its database provider; the queries themselves go through
 * the content resolver.
 */
public final class DbProviderHelper {

    private static final DbProviderHelper INSTANCE = new DbProviderHelper();

    private DbProviderHelper() {
    }

    public static DbProviderHelper getInstance() {
        return INSTANCE;
    }
}
