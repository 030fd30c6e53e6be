/*
 * Turns two three-level JSON objects, found under "cars" and "ADCValues", into nested
 * LinkedHashMaps of strings that keep the keys' iteration order. parseJSON fills jsonFullData and
 * parseAdcJSON fills adcFullData. The getters hand back those same live maps, so they hold data
 * only after the matching parse call. Repeated calls add to the same maps and replace any outer
 * key seen before. A JSONException ends parsing quietly and keeps the entries already stored.
 */
package com.soldanix.tranzitbluhf.util;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseJSON {

	LinkedHashMap<String, JSONObject> hmJobj = new LinkedHashMap<String, JSONObject>();
	/**
	 * Outer key, then middle key, then leaf key to text; for example
	 * {"cars":{"A":{"m":{"k":"1"}}}} gives {A={m={k=1}}}.
	 */
	LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> jsonFullData = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>>();
	LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> adcFullData = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>>();

	public void parseJSON(JSONObject obj) {
		try {
			JSONObject jcar = obj.getJSONObject("cars");

			// Iterate the keys of the JSONObject and log the info of each nested JSONObject
			for (Iterator<String> iter = jcar.keys(); iter.hasNext();) {
				String carKey = iter.next();
				Log.v(" Year Key is", carKey);
				// Each value at the outer and middle levels must be an object; anything else
				// throws and abandons the rest of the walk.
				JSONObject tempObj = jcar.getJSONObject(carKey);

				Iterator<String> modelKeys = tempObj.keys();
				LinkedHashMap<String, LinkedHashMap<String, String>> carVsModelValuesMp = new LinkedHashMap<String, LinkedHashMap<String, String>>();

				while (modelKeys.hasNext()) {
					String modelKey = modelKeys.next();
					Log.v("Car Key is", modelKey);
					JSONObject modeObj = tempObj.getJSONObject(modelKey);
					Iterator<String> keyValues = modeObj.keys();

					LinkedHashMap<String, String> modelValues = new LinkedHashMap<String, String>();

					while (keyValues.hasNext()) {
						String keyValue = keyValues.next();
						Log.v("model Key is", keyValue);
						String adcValueString = modeObj.getString(keyValue);
						Log.v("model key ", keyValue + ": adc value "
								+ adcValueString);
						modelValues.put(keyValue, adcValueString);
					}

					carVsModelValuesMp.put(modelKey, modelValues);
				}

				// Stored only after all its inner entries parse, so a car whose parsing throws is
				// left out entirely.
				jsonFullData.put(carKey, carVsModelValuesMp);
			}

		} catch (JSONException e) {
		}
		// Runs after success or failure alike, so it may log partial data.
		Log.e("Json full data is ", jsonFullData.toString());
	}

	public LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> getJsonFullData() {
		return jsonFullData;
	}

	/**
	 * Same walk as parseJSON, but reads the "ADCValues" object and writes into adcFullData.
	 */
	public void parseAdcJSON(JSONObject obj) {
		try {
			JSONObject jcar = obj.getJSONObject("ADCValues");

			// Iterate the keys of the JSONObject and log the info of each nested JSONObject
			for (Iterator<String> iter = jcar.keys(); iter.hasNext();) {
				String carKey = iter.next();
				Log.v(" car Key is", carKey);
				JSONObject carObj = jcar.getJSONObject(carKey);

				Iterator<String> typeKeys = carObj.keys();
				LinkedHashMap<String, LinkedHashMap<String, String>> typeVsBtnValuesMp = new LinkedHashMap<String, LinkedHashMap<String, String>>();

				while (typeKeys.hasNext()) {
					String typeKey = typeKeys.next();
					Log.v("type Key is", typeKey);
					JSONObject typeObj = carObj.getJSONObject(typeKey);
					Iterator<String> btnTypeKey = typeObj.keys();

					LinkedHashMap<String, String> btnValuesMp = new LinkedHashMap<String, String>();

					while (btnTypeKey.hasNext()) {
						String btnKey = btnTypeKey.next();
						Log.v("button Key is", btnKey);
						String adcValueString = typeObj.getString(btnKey);
						Log.v("button key ", btnKey + ": adc value "
								+ adcValueString);
						btnValuesMp.put(btnKey, adcValueString);
					}

					typeVsBtnValuesMp.put(typeKey, btnValuesMp);
				}

				adcFullData.put(carKey, typeVsBtnValuesMp);
			}

		} catch (JSONException e) {
		}
		// Logged even when "ADCValues" is missing, showing whatever earlier calls stored.
		Log.e("Json full data ADC Values ", adcFullData.toString());
	}

	public LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> getAdcFullData() {
		return adcFullData;
	}
}
