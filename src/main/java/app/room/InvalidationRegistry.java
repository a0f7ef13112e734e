/*
 * Shares one static CacheLock among every user of this class.
 */
package app.room;

import app.emoji.CacheLock;

import app.resources.ResourceHolder;

public abstract class InvalidationRegistry implements ResourceHolder {
    public static final CacheLock SHARED = new CacheLock(11);
}
