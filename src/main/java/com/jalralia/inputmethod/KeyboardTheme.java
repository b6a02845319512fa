/*
 * Loads a built-in skin JSON from the app's assets, checks it against a fixed contract and caches
 * the parsed object per id. get reads the theme id and night flag from PreferenceStore on every
 * call and builds a new KeyboardTheme, so only the JSON is shared; the constructor picks the night
 * or normal token set. Colours come from that token set with a fallback role, and a few id checks
 * name special skins.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class KeyboardTheme {
  /**
   * Shared across calls and guarded by the synchronized get; only skins that pass validation are
   * stored, so a failed load is retried on the next call.
   */
  private static final Map<String, JSONObject> skins = new HashMap<>();
  final String id;
  final boolean night;
  final String illustration;
  final boolean paperKeycaps;
  final float radius;
  private final JSONObject tokens;

  private KeyboardTheme(String id, boolean night, JSONObject skin) throws JSONException {
    this.id = id;
    this.night = night;
    tokens = skin.getJSONObject("modes").getJSONObject(night ? "night" : "normal");
    JSONObject keycap = skin.getJSONObject("keycap");
    radius = (float) keycap.getDouble("radiusDp");
    paperKeycaps = keycap.getString("shape").equals("paperRoundRect");
    JSONObject assets = skin.getJSONObject("assets");
    // Prefers the sticker asset, then the mascot, else an empty string.
    illustration = assets.optString("sticker", assets.optString("mascot"));
  }

  static synchronized KeyboardTheme get(Context context) {
    String id = PreferenceStore.theme(context);
    boolean night = PreferenceStore.night(context);
    try {
      JSONObject skin = skins.get(id);
      if (skin == null) {
        // Dots become hyphens: id isotope.basic loads skins/isotope-basic.json.
        String fileName = id.replace('.', '-') + ".json";
        try (InputStream input = context.getAssets().open("skins/" + fileName)) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          int count;
          while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
          skin = new JSONObject(bytes.toString("UTF-8"));
        }
        // The file must declare version 1 of both contracts, the keyboard target and the same id
        // it was requested by.
        if (skin.getInt("schemaVersion") != 1 || skin.getInt("layoutContractVersion") != 1
                        || !skin.getString("target").equals("keyboard")
                        || !id.equals(skin.getString("id"))) {
          throw new JSONException("Unsupported built-in skin contract");
        }
        // Every mode must give all nine roles as #RRGGBB, so the one-argument color() can always
        // fall back to text; roles outside this list are not checked.
        for (String mode : new String[]{"normal", "night"}) {
          for (String role : new String[]{"background","key","pressed","function","text",
                          "muted","accent","accentText","focus"}) {
            String value = skin.getJSONObject("modes").getJSONObject(mode).getString(role);
            if (!value.matches("#[0-9A-Fa-f]{6}")) {
              throw new JSONException("Missing skin token: " + mode + "/" + role);
            }
          }
        }
        skins.put(id, skin);
      }
      return new KeyboardTheme(id, night, skin);
    } catch (IOException | JSONException e) {
      // Checked parse errors become an unchecked exception, so a broken built-in skin fails the
      // caller, such as a key's constructor.
      throw new IllegalStateException("内置皮肤格式错误", e);
    }
  }

  int color(String role) {
    return color(role, "text");
  }

  /**
   * Looks up role in the current mode's tokens and uses the fallback role's value when role is
   * absent.
   */
  int color(String role, String fallback) {
    return Color.parseColor(tokens.optString(role, tokens.optString(fallback)));
  }

  boolean basic() {
    return id.equals("isotope.basic");
  }

  boolean stellar() {
    return id.equals("isotope.stellar");
  }

  boolean colorful() {
    return id.equals("isotope.colorful");
  }

  boolean darkSurface() {
    return stellar() || night;
  }
}
