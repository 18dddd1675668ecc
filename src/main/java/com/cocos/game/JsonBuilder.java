/*
 * Wraps a JSONObject for chained put calls that end in build, which returns its JSON text. A
 * failing put is logged and skipped.
 */
package com.cocos.game;

import org.json.JSONObject;

public class JsonBuilder {
    private final JSONObject jsonObject =new JSONObject();
    public String build() {
        return jsonObject.toString();
    }

    public JsonBuilder put(String key, Object obj) {
        try {
            jsonObject.put(key, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
