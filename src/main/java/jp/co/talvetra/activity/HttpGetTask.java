/*
 * Runs a GET request in the background and hands the outcome to a MapCallback on the UI thread as
 * a map with the keys retData and status. doInBackground opens the connection through
 * ConnectionFactory, stores the HTTP status in a field and returns the body only for 200.
 * onPostExecute then reads that field, so status has meaning only after the background step has
 * run.
 */
package jp.co.talvetra.activity;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.ConnectionFactory;

class HttpGetTask extends AsyncTask<Void, Void, String> {
    MapCallback callback = null;
    String path = "";
    String method = "";
    int status = 0;
    public HttpGetTask(String path, MapCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    protected String doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);

            conn = ConnectionFactory.open(url);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.addRequestProperty("User-Agent",
                    ApiClient.getUserAgent());

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            conn.connect();

            status = conn.getResponseCode();
            // Non-200 responses return null while status keeps their code, e.g. 404; an exception
            // before the response leaves status at 0.
            if (status == HttpURLConnection.HTTP_OK) {
                String retData = "";
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so a body with the two lines a and b
                        // arrives as ab.
                        retData += line;
                    }
                }

                return retData;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    protected void onPostExecute(String param) {
        Map<String,String> map = new HashMap<String,String>();
        map.put("retData", param);
        map.put("status", String.valueOf(status));
        // retData is null on any failure, so callbacks must check it or status before using the
        // body.
        callback.execute(map);
    }
}
