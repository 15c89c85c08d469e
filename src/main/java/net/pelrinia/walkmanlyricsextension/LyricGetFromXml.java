/*
 * Downloads an XML document on a background thread, pulls out the text of a lyrics element and
 * optionally an artist element, and fills the given TextView on the UI thread. Parameters are
 * positional: params[0] is the URL, params[1] the lyrics tag name, params[2] the artist tag name
 * and params[3] the requested artist.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;

public class LyricGetFromXml extends AsyncTask<String, Void, String> {

    TextView textView;

    public LyricGetFromXml(TextView textView)
    {
        this.textView = textView;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String xmlUrl = params[0];
            URLConnection connection = new URL(xmlUrl).openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
            String ret = null, foundArtist = null;
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(in);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xmlNodeName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        xmlNodeName = xmlPullParser.getName();
                        // The artist tag is checked first and is only recorded if it appears
                        // before the lyrics; next() consumes the following event, so an element
                        // with no direct text is passed over.
                        if(xmlNodeName.equals(params[2]) &&
                                xmlPullParser.next() == XmlPullParser.TEXT) {
                            foundArtist = xmlPullParser.getText();
                        }
                        if(xmlNodeName.equals(params[1]) &&
                                xmlPullParser.next() == XmlPullParser.TEXT) {
                            ret = xmlPullParser.getText();
                            // Forcing END_DOCUMENT stops the loop at the first lyrics text and
                            // skips the next() call below.
                            eventType = XmlPullParser.END_DOCUMENT;
                        }
                        break;
                }
                if(eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xmlPullParser.next();
                }
            }
            in.close();
            // Wait a moment when the returned artist does not match the requested one
            if (foundArtist != null && params[3] != null && !foundArtist.toLowerCase().contains(params[3].toLowerCase()) &&
                    !params[3].toLowerCase().contains(foundArtist.toLowerCase())) {
                // Matching is case-insensitive containment in either direction, so a found "The
                // Band" and a requested "band" count as a match and skip this pause.
                Thread.sleep(2000);
            }
            if (ret != null && ret.length() > 0) {
                // A fixed trailing credit line, together with its leading newline, is removed
                // before returning.
                ret = ret.replace("\nLyrics Provided by CajunLyrics.com", "");
                return ret;
            }
        }
        catch(Exception e)
        {
            // Any failure, including too few params entries, is logged and yields null.
            Log.e("Exception", "LyricGetFromXml.doInBackground:" + e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(result != null && result.length() >= 20) {
            // The view is filled only while it holds fewer than 20 characters, so a longer
            // existing text is never overwritten.
            if(textView.getText().toString().length() < 20) {
                textView.setText(result);
            }
        }
    }
}
