package com.google.android.gms.awareness.fence;

/**
 * Stand-in for Play services Awareness' fence type (play-services-awareness is not served): the
 * SDK only keeps a place's fence in a field, so the type has no members.
 */
public abstract class AwarenessFence {
}
