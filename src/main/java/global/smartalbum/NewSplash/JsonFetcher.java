/*
 * Performs a blocking GET, reads the response body as UTF-8 text and parses it into a JSONObject.
 * Every failure ends in null, whether a bad URL, an HTTP error status that makes getInputStream
 * throw, or invalid JSON.
 */
package global.smartalbum.NewSplash;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a JSON object over HTTP.
 */
public class JsonFetcher {

    /** GETs the url and parses its body; null on any failure. */
    public JSONObject getJsonFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so a newline is put back; JSON treats it as
                // whitespace.
                body.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            if (connection != null)
                connection.disconnect();
        }
    }
}
