/*
 * Loads an SRT subtitle file for a locale and returns the text shown at a given playback position.
 * load asks an adapter for the first file that exists among language_country, then language, then
 * English, and parses each cue into start and end seconds in a list. A locale whose language is
 * "en" loads nothing. getInputStreamForSubtitles always uses the assets adapter, which ignores the
 * directory prefixes and the prefix. getSubtitle remembers the last cue it matched, so repeated
 * queries inside that cue skip the scan.
 */
package com.pelsavia;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Subtitles
{
    /**
     * Unused; loading always goes through the assets adapter.
     */
    private static final boolean LOAD_SUBTITLES_FROM_EXTERNAL_DIR = false;

    /**
     * Cues in file order; getSubtitle scans them all when the cached cue no longer matches.
     */
    private LinkedList<Subtitle> subtitles = new LinkedList<Subtitle>();
    /**
     * Last cue returned by getSubtitle, or null once a position falls outside it.
     */
    private Subtitle previousCached;

    /**
     * existsInDirs returns the path to pass to getInputStream, or null when no candidate exists.
     */
    interface SubtitleLoadingAdapter
    {
        String existsInDirs(String suffix,List<String> assetDirPrefixes,String prefix) throws  IOException;
        InputStream getInputStream(String path) throws  IOException;
    }

    class AssetsSubtitlesAdapter implements SubtitleLoadingAdapter
    {
        private AssetManager am;

        public AssetsSubtitlesAdapter(Context c)
        {
            am = c.getAssets();
        }

        public String existsInDirs(String suffix, List<String> assetDirPrefixes, String prefix) throws IOException
        {
            FnPLog.v("SUBTITLES", "Checking asset path: " + suffix);
            return existsInAssets(suffix);
        }

        public InputStream getInputStream(String path) throws IOException {
            return am.open(path);
        }

        /**
         * Returns the name if the asset opens, otherwise null; when open fails the stream is still
         * null, and the error from closing it is swallowed by the empty catch.
         */
        private String existsInAssets(String filename)
        {
            boolean result;
            InputStream stream = null;
            try {
                stream = am.open(filename);
                result= stream != null;
            } catch (Exception e) {
                result= false; // Caught when file is not found
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            if (!result)
            {
                return null;
            }
            return filename;
        }

    }

    class ExternalSubtitlesAdapter implements SubtitleLoadingAdapter
    {
        /**
         * The first prefix whose file exists wins, and later prefixes are then skipped; parts are
         * joined as dirPrefix + prefix + "/" + suffix, e.g. "/sdcard/" + "movie" +
         * "/subtitles/fr.srt".
         */
        public String existsInDirs(String suffix,List<String> assetDirPrefixes,String prefix) throws  IOException
        {
            String result = null;
            for (String dirPrefix:assetDirPrefixes)
            {
                if (result == null)
                {
                    File file = new File(dirPrefix + prefix + "/" + suffix);
                    FnPLog.v("SUBTITLES", "Checking " + file.getAbsolutePath());
                    if (file.exists())
                    {
                        result = dirPrefix + prefix + "/" + suffix;
                    }
                }

            }
            return result;
        }

        public InputStream getInputStream(String path) throws IOException {
            return new FileInputStream(path);
        }
    }

    private InputStream getInputStreamForSubtitlesWithAdapter(SubtitleLoadingAdapter adapter,Context c,Locale locale,List<String> assetDirPrefixes,String prefix) throws IOException
    {
        // For a fr_CA locale the candidates are subtitles/fr_CA.srt, subtitles/fr.srt, then
        // subtitles/en.srt; null is returned when none exists.
        String language = locale.getLanguage() + "_" + locale.getCountry();
        String languageNoCountry = locale.getLanguage();
        String path;
        path= adapter.existsInDirs("subtitles/" + language + ".srt",assetDirPrefixes,prefix);

        if (path == null)
        {
            path= adapter.existsInDirs("subtitles/" + languageNoCountry + ".srt",assetDirPrefixes,prefix);
        }

        if (path == null)
        {
            path= adapter.existsInDirs("subtitles/en.srt",assetDirPrefixes,prefix);
        }

        InputStream stream = null;
        if (path == null)
        {
            FnPLog.v("SUBTITLES", "No subtitles found for locale " + locale.toString());
        }
        else
        {
            FnPLog.v("SUBTITLES","Loading subtitles from path: " + path);
            stream = adapter.getInputStream(path);
        }
        return stream;
    }

    private InputStream getInputStreamForSubtitles(Context c,Locale locale,List<String> assetDirPrefixes,String prefix) throws IOException
    {
        // if en , no subtitles !
        if (locale.getLanguage().equals("en"))
        {
            FnPLog.v("SUBTITLES","No subtitles since language of locale is en");
            return null;
        }

        SubtitleLoadingAdapter adapter = new AssetsSubtitlesAdapter(c);

        return getInputStreamForSubtitlesWithAdapter(adapter,c,locale,assetDirPrefixes,prefix);
    }

    /**
     * Cues are appended to the list, which is not cleared first, so a second call adds to the cues
     * already loaded.
     */
    public void load(Context c,Locale locale,List<String> assetDirPrefixes,String prefix)
    {
        InputStream is = null;
        try
        {

            is = getInputStreamForSubtitles(c,locale,assetDirPrefixes,prefix);


            if (is != null)
            {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));

                String line;
                // first row = counter
                while ((line = reader.readLine()) != null) {
                    // Extra blank lines between cues or at the end are no counter
                    if (line.trim().isEmpty()) {
                        continue;
                    }

                    // next row = timing

                    String timings = reader.readLine();

                    // Text lines are collected until a blank line or the end of the file.
                    List<String> text = new LinkedList<String>();

                    while (true) {
                        line = reader.readLine();
                        if (line == null || line.trim().isEmpty()) {
                            break;
                        }

                        text.add(line);
                    }


                    // If the file ends right after a counter line, timings is null and handleGroup
                    // throws; the catch below logs it and stops, keeping the cues parsed so far.
                    handleGroup(timings, text);
                }

                reader.close();
            }

        }
        catch (Throwable t)
        {
            // Any parsing error, such as a malformed timing, ends loading here without being
            // rethrown.
            FnPLog.e("SUBTITLES", "Error loading subtitles " + t.getMessage());
            t.printStackTrace();
        }
        finally
        {
            // Closes the stream on every path, including when an error is thrown before
            // reader.close is reached.
            try { if (is != null) is.close(); } catch (IOException e) { }
        }
    }


    /**
     * SRT writes the decimal part with a comma, e.g. "03,500" becomes 3.5.
     */
    private double partToDouble(String part) {
        return Double.parseDouble(part.replace(',', '.'));
    }

    /**
     * "01:02:03,500" gives 1*3600 + 2*60 + 3.5 = 3723.5 seconds; fewer than three parts throws.
     */
    private double timingAsTimeInSeconds(String value) {
        //Split by :
        String[] splitparts = value.split(":");
        double r = 0;

        r += partToDouble(splitparts[0]) * 3600;
        r += partToDouble(splitparts[1]) * 60;
        r += partToDouble(splitparts[2]);

        return r;
    }

    /**
     * Joins the lines with "\n"; an empty list gives "".
     */
    private String flattenToString(List<String> text) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String s : text) {
            if (!first) {
                sb.append("\n");
            } else {
                first = false;
            }

            sb.append(s);
        }

        return sb.toString();
    }

    private void handleGroup(String timings, List<String> text) {
        // For "00:00:01,000 --> 00:00:04,000" the start is the text before the first space and the
        // end is the text after the last space.
        int timingSeparatorIndex = timings.indexOf(' ');
        String startTimingAsString = timings.substring(0, timingSeparatorIndex);
        String endTimingAsString = timings.substring(timings.lastIndexOf(' ') + 1, timings.length());

        subtitles.add(new Subtitle(flattenToString(text), timingAsTimeInSeconds(startTimingAsString), timingAsTimeInSeconds(endTimingAsString)));
    }


    private class Subtitle {
        String text;
        double start;
        double end;

        public Subtitle(String text, double start, double end) {
            FnPLog.v("SUBTITLES", "Created " + text);
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Bounds are inclusive at both ends, and the result is null when no cue covers the position.
     */
    public String getSubtitle(double posInSeconds) {
        String result = null;

        if (previousCached != null) {
            if (posInSeconds >= previousCached.start && posInSeconds <= previousCached.end) {
                result = previousCached.text;
            }
            else
            {
                previousCached = null;
            }
        }

        if (previousCached == null) {
            for (Subtitle st : subtitles) {
                // The scan does not stop at a match, so with overlapping cues [1,4] and [3,6] a
                // position of 3.5 returns and caches the later cue.
                if (posInSeconds >= st.start && posInSeconds <= st.end) {
                    result = st.text;
                    previousCached = st;
                }
            }
        }
        return result;
    }

}
