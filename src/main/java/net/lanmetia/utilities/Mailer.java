/*
 * Sends one HTTP POST off the main thread. execute takes the target URL and the request body, and
 * doInBackground writes the body, reads the reply and returns it. The reply text becomes the
 * task's result only for status 200; any other status or an I/O error yields null. The other
 * lifecycle overrides only call their super methods.
 */
package net.lanmetia.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Mailer extends AsyncTask<String,String,String> {

    private Context context;

    public Mailer(Context cont){
        context = cont;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * arg0[0] is the URL and arg0[1] the body. Both must be present, because arg0[1] is read
     * before the try, so a shorter array throws ArrayIndexOutOfBoundsException uncaught.
     */
    @Override
    protected String doInBackground(String... arg0) {
        Log.d("OBJECT",arg0[1]);
        HttpURLConnection conn = null;
        try {

            URL url = new URL(arg0[0]);

            conn = (HttpURLConnection) url.openConnection();
            // Output must be enabled before connecting so the body can be written. Connect and
            // read timeouts are each 50000 ms, 50 seconds.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.connect();

            // The body is sent as given, in the platform default charset, with no content-type
            // header set.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(arg0[1]);
            wr.close();

            // getResponseCode blocks until the server answers.
            int HttpResult = conn.getResponseCode();
            StringBuilder sb = new StringBuilder();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // readLine drops line endings, so each line gets a \n back; a reply "ok" comes
                    // back as "ok\n".
                    sb.append(line + "\n");
                }

                br.close();

                Log.e("new Test", "" + sb.toString());

                // The finally block still disconnects after this return.
                return sb.toString();
            } else {
                Log.e(" ", "" + conn.getResponseMessage());
            }
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached for non-200 replies and caught exceptions alike, so null carries no reason.
        return null;
    }
}
