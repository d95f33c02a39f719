/*
 * Holds a shared OkHttp media type for JSON text in UTF-8.
 */
package com.valtazo.pirates;

import okhttp3.MediaType;

public final class CommonConstants {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
