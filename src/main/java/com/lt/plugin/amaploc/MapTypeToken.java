/*
 * Gson type token that lets JSON be read as a String-to-Object map.
 */
package com.lt.plugin.amaploc;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class MapTypeToken extends TypeToken<Map<String, Object>> {
}
