/*
 * Supplies Gson the generic Set of String type, the same type as StringSetToken.
 */
package com.garrotix.activities;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

class StringSetTypeToken extends TypeToken<Set<String>> {
}
