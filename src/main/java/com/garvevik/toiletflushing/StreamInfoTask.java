package com.garvevik.toiletflushing;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, /7.html on the stream's host and port. Its body is one
 * line: current listeners, status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title, which may itself hold commas.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server answers other clients with the stream itself rather than the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // fromHtml strips the page's tags and entities, leaving the bare comma line.
            return parse(Html.fromHtml(body.toString("UTF-8")).toString().trim());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Throws NumberFormatException or IndexOutOfBoundsException when the line is not a status line. */
    static StreamMetadata parse(String line) {
        // The limit of 7 keeps commas inside the title. "3,1,5,100,9,128,A, B" gives the title "A,
        // B", untrimmed.
        String[] fields = line.split(",", 7);
        return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                fields.length > 6 ? fields[6] : "");
    }
}
