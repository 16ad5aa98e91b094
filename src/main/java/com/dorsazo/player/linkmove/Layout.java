/*
 * Provides a JSON codec for a screen layout that carries only its screenId; a missing or
 * non-numeric screenId reads as 0 through optLong, and a JSONException on writing is rethrown
 * unchecked.
 */
package com.dorsazo.player.linkmove;

import ashy.earl.common.json.JsonCodec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a group screen's layout.
 */
public final class Layout {
    public static final JsonCodec<LinkmovePlayList.ScreenLayout> CODEC = new JsonCodec<LinkmovePlayList.ScreenLayout>() {
        @Override
        public LinkmovePlayList.ScreenLayout fromJson(JSONObject json) {
            return new LinkmovePlayList.ScreenLayout(json.optLong("screenId"));
        }

        @Override
        public JSONObject toJson(LinkmovePlayList.ScreenLayout layout) {
            try {
                return new JSONObject().put("screenId", layout.screenId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };
}
