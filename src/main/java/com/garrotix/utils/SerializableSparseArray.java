package com.garrotix.utils;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * A SparseArray that can be a field of a Serializable object. Its content is written and read by
 * the owner (see UsageStats), slot by slot.
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    private static final long serialVersionUID = 1L;
}
