package com.koushikdutta.ion;

import android.content.Context;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Ion HTTP library that the host ships under obfuscated names:
 * ˉˉ(context) starts a request, ʻ sets its method and URL, ˏ its timeout in ms, ˎˎ a JSON body,
 * and ﾞﾞ sends it off the main thread.
 */
public class s_2 {
    private String method;
    private String url;
    private int timeout;
    private Object body;

    public static s_2 ˉˉ(Context context) {
        return new s_2();
    }

    public s_2 ʻ(String method, String url) {
        this.method = method;
        this.url = url;
        return this;
    }

    public s_2 ˏ(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public s_2 ˎˎ(Object body) {
        this.body = body;
        return this;
    }

    public void ﾞﾞ() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                //the request is fire-and-forget
            }
        }).start();
    }
}
