/*
 * Converts between Encode objects and the config protocol's JSON table. encodeToJSONArray writes
 * one object per channel through formatToJSON, and parseEncodeArray reads one Encode per table
 * entry through jsonToFormat. Both directions use the same five keys (Compression, Width, Height,
 * FPS and BitRate) under MainFormat and ExtraFormat, so the writer and the reader mirror each
 * other.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Encode configurations to and from the JSON table of the config protocol: one object per channel
 * with "MainFormat" and "ExtraFormat".
 */
public class EncodeManagerParser {
	/**
	 * @return the first channelCount configs as a JSON table
	 */
	public static JSONArray encodeToJSONArray(List<Encode> configs, int channelCount) throws JSONException {
		JSONArray table = new JSONArray();
		// Stops at the shorter of the list and channelCount, so 3 configs with channelCount 2 give
		// a two-entry table. A null list or a count of 0 gives an empty table.
		for (int i = 0; configs != null && i < configs.size() && i < channelCount; i++) {
			JSONObject channel = new JSONObject();
			channel.put("MainFormat", formatToJSON(configs.get(i).mainFormat));
			channel.put("ExtraFormat", formatToJSON(configs.get(i).extraFormat));
			table.put(channel);
		}
		return table;
	}

	public static List<Encode> parseEncodeArray(JSONArray table) throws JSONException {
		List<Encode> configs = new ArrayList<Encode>();
		for (int i = 0; i < table.length(); i++) {
			Encode encode = new Encode();
			// getJSONObject throws when an entry lacks MainFormat or ExtraFormat, so one malformed
			// channel fails the whole parse instead of being skipped.
			JSONObject channel = table.getJSONObject(i);
			jsonToFormat(channel.getJSONObject("MainFormat"), encode.mainFormat);
			jsonToFormat(channel.getJSONObject("ExtraFormat"), encode.extraFormat);
			configs.add(encode);
		}
		return configs;
	}

	private static JSONObject formatToJSON(Encode.Format format) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Compression", format.compression);
		json.put("Width", format.width);
		json.put("Height", format.height);
		json.put("FPS", format.fps);
		json.put("BitRate", format.bitRate);
		return json;
	}

	private static void jsonToFormat(JSONObject json, Encode.Format format) throws JSONException {
		// Each getter throws JSONException when its key is missing, and parseEncodeArray passes
		// that on to its caller.
		format.compression = json.getString("Compression");
		format.width = json.getInt("Width");
		format.height = json.getInt("Height");
		format.fps = json.getInt("FPS");
		format.bitRate = json.getInt("BitRate");
	}
}
