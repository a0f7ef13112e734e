package com.lorvivel.wtf;

/**
 * A condition on an event subscription, such as the days of the week it holds on; each kind parses
 * its own JSON.
 */
public abstract class SubscriptionCondition {
}
