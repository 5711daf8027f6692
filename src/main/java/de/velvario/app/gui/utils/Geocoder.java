package de.velvario.app.gui.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import de.velvario.app.DebugVelvario;
import de.velvario.app.gui.model.Address;
import de.velvario.app.gui.model.AddressResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {

	private static int BUFFER_SIZE = 8192; 

	/**
	 * Geocode base url.
	 */
	public final static String GEOCODE_BASE_URL = "http://maps.google.com/maps/api/geocode/json?address="; 
	
	/**
	 * Geocode parameters.
	 */
	public final static String GEOCODE_PARAMETERS = "&ka&sensor=false&region=de&components=country:DE&language=DE&bounds="; 
	
	/**
	 * UTF8 URL Encoding constant.
	 */
	private final static String UTF8 = "utf8"; 
	
	/**
	 * Log Tag.
	 */
	private static final String LOGTAG = DebugVelvario.mkTag(Geocoder.class);

	/**
	 * Queries the Google Maps server to find the addresses for the search string.
	 */
	public List<Address> getAddressesFromString(String searchString, LatLngBounds visibleBounds){
		String result = getLocationFromString(searchString, visibleBounds);

		// Parse results Json using GSON library
		Gson gson = new Gson();
		// A null result from a failed request makes Gson return null: no addresses then.
		AddressResults addressResults = gson.fromJson(result, AddressResults.class);
		return addressResults == null ? new ArrayList<Address>() : addressResults.getResults();
	}

	/**
	 * Queries the Google Maps server to find latitude and longitude for the search string.
	 * Returns the JSON response or null on failure.
	 */
	public String getLocationFromString(String searchString, LatLngBounds visibleBounds)  {

		HttpClient httpClient = new DefaultHttpClient();

		StringBuilder stringBuilder = new StringBuilder();
		try {
			// The search text must be URL-encoded before it goes into the query string.
			searchString = URLEncoder.encode(searchString, UTF8);
			
			// Location coordinates
			double loBoundLat = visibleBounds.southwest.latitude;
			double loBoundLon = visibleBounds.southwest.longitude; 
			// The bounds parameter is "southwest|northeast"; the pipe is encoded because it is not
			// allowed raw in a URL.
			String delimiter = URLEncoder.encode("|", UTF8); 
			double hiBoundLat = visibleBounds.northeast.latitude;
			double hiBoundLon = visibleBounds.northeast.longitude;

			HttpGet httpGet = new HttpGet(GEOCODE_BASE_URL
					+ searchString
					+ GEOCODE_PARAMETERS
					+ loBoundLat + "," + loBoundLon 
					+ delimiter 
					+ hiBoundLat + "," + hiBoundLon);
			HttpResponse response = httpClient
					.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(stream, UTF8), BUFFER_SIZE);
			String bufferedString;
			while ((bufferedString = bufferedReader.readLine()) != null) {
				stringBuilder.append(bufferedString);
			}

			// Parsing the body checks that it is valid JSON; on a parse error the method returns
			// null.
			JSONObject json = new JSONObject(stringBuilder.toString());
			return json.toString();

		} catch (UnsupportedEncodingException e) {
			Log.d(LOGTAG, e.getMessage());
		} catch (ClientProtocolException e) {
			Log.d(LOGTAG, e.getMessage());
		} catch (IOException e) {
			Log.d(LOGTAG, e.getMessage());
		} catch (JSONException e) {
			Log.d(LOGTAG, e.getMessage());
		} finally {
			// Closes the response stream and the client's connection, read through or not.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

}
