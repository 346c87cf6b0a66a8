package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.util.Xml;

import com.velteno.liboffers.utils.OffersLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A theme is a directory of the app's assets, named after the theme, holding its images
 * ("images") and layout data ("data/layout", "data/layout-large").
 */
public class Theme {

    private static final String LOG_TAG = "OffersTheme";

    /**
     * Suffix of the tablet layout directory. A file missing there is read from the directory
     * without the suffix.
     */
    private static final String LARGE_SUFFIX = "-large";

    private final String name;

    public Theme(String name) {
        this.name = name;
    }

    /**
     * Opens "<theme>/<subdirectory>/<file>" from the app's assets. The caller closes the stream.
     */
    public InputStream openAsset(String file, Context context, String subdirectory) throws IOException {
        return context.getAssets().open(name + "/" + subdirectory + "/" + file);
    }

    /**
     * Reads a plist-style dict file into a map: each <key> is followed by its value, a <string>
     * (String), <real> (Float), <integer> (Integer), <true/> or <false/> (Boolean). Throws
     * IllegalStateException when the file cannot be opened or parsed.
     */
    public HashMap<String, Object> hashMapWithContentsOfXMLFile(String file, Context context, String subdirectory) {
        InputStream inputStream = null;
        try {
            try {
                inputStream = openAsset(file, context, subdirectory);
            } catch (FileNotFoundException e) {
                if (!subdirectory.endsWith(LARGE_SUFFIX)) {
                    throw e;
                }
                OffersLog.d(LOG_TAG, file + " not in " + subdirectory + ", using the default layout");
                inputStream = openAsset(file, context, subdirectory.substring(0, subdirectory.length() - LARGE_SUFFIX.length()));
            }

            return hashMapWithContentsOfXMLStream(inputStream);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + file + " from theme " + name + ": " + e);
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("Failed to parse " + file + " from theme " + name + ": " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // we can ignore this exception
                }
            }
        }
    }

    private static HashMap<String, Object> hashMapWithContentsOfXMLStream(InputStream inputStream) throws XmlPullParserException, IOException {
        HashMap<String, Object> contents = new HashMap<String, Object>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);

        String key = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();

                if (tag.equals("key")) {
                    key = parser.nextText().trim();
                } else if (key != null) {
                    // Every value tag consumes the key before it.
                    if (tag.equals("string")) {
                        contents.put(key, parser.nextText());
                    } else if (tag.equals("real")) {
                        contents.put(key, Float.valueOf(parser.nextText().trim()));
                    } else if (tag.equals("integer")) {
                        contents.put(key, Integer.valueOf(parser.nextText().trim()));
                    } else if (tag.equals("true")) {
                        contents.put(key, Boolean.TRUE);
                    } else if (tag.equals("false")) {
                        contents.put(key, Boolean.FALSE);
                    } else {
                        OffersLog.w(LOG_TAG, "Unsupported value <" + tag + "> for key " + key);
                    }
                    key = null;
                }
            }

            eventType = parser.next();
        }

        return contents;
    }
}
