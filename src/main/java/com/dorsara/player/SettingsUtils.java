/*
 * Parses and classifies stream URLs, rewrites socket schemes into registered ones, creates
 * timestamped image files, reads the display size, and imports M3U playlists into stored streams.
 * parseUrl is the shared validator: importPlaylist runs each playlist entry through it and saves
 * only entries that pass. UriResult's scheme helpers work on the lower-cased scheme that parseUrl
 * stores. newImageFile picks direct file storage or the media content provider by SDK level, using
 * createImageFilename and getDirectory for naming and placement. getDisplaySize prefers a system
 * property read by reflection and falls back to the WindowManager display.
 */
package com.dorsara.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.dorsara.player.entity.Stream;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SettingsUtils {
    private static final String TAG = "SettingsUtils";

    public static final int TYPE_AUTO = 0;
    public static final int TYPE_HLS = 1;
    public static final int TYPE_DASH = 2;
    public static final int TYPE_PROGRESSIVE_MEDIA = 3;

    /**
     * Every scheme that parseUrl and toRegisteredScheme accept. Lookups use the lower-cased
     * scheme, so entries must stay lower case.
     */
    private static final List<String> SUPPORTED_SCHEMES = createSchemesList();
    public static final List<String> HTTP_SCHEMES = createHttpSchemesList();
    public static final List<String> SLDP_SCHEMES = Arrays.asList("sldp", "sldps", "ws", "wss");
    /**
     * Maps a compression format to the file extension that createImageFilename appends.
     */
    private static final Map<Bitmap.CompressFormat, String> EXT_MAP = createExtMap();
    public static final String folder = "SLDP";

    private static List<String> createSchemesList() {
        List<String> schemes = new ArrayList<>();
        schemes.add("rtmp");
        schemes.add("rtmps");
        schemes.add("sldp");
        schemes.add("sldps");
        schemes.add("ws");
        schemes.add("wss");
        schemes.add("http");
        schemes.add("https");
        schemes.add("srt");
        return Collections.unmodifiableList(schemes);
    }

    private static List<String> createHttpSchemesList() {
        List<String> schemes = new ArrayList<>();
        schemes.add("http");
        schemes.add("https");
        return Collections.unmodifiableList(schemes);
    }


    private static Map<Bitmap.CompressFormat, String> createExtMap() {
        Map<Bitmap.CompressFormat, String> map = new HashMap<>();
        map.put(Bitmap.CompressFormat.JPEG, ".jpg");
        map.put(Bitmap.CompressFormat.PNG, ".png");
        map.put(Bitmap.CompressFormat.WEBP, ".webp");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Result of parseUrl. On failure error is set and uri stays null, while fields filled before
     * the failing check keep their values. On success uri holds the connection string without
     * credentials.
     */
    public static class UriResult {
        public String uri;
        public String host;
        public String scheme;
        public String error;
        public String username;
        public String password;

        public static boolean isRtmp(String scheme) {
            return "rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme);
        }

        public static boolean isSrt(String scheme) {
            return "srt".equalsIgnoreCase(scheme);
        }

        /**
         * equalsIgnoreCase tolerates null, but these list lookups must lower-case the scheme
         * first, hence the explicit null check.
         */
        public static boolean isSldp(String scheme) {
            return scheme != null && SLDP_SCHEMES.contains(scheme.toLowerCase());
        }

        public static boolean isHttp(String scheme) {
            return scheme != null && HTTP_SCHEMES.contains(scheme.toLowerCase());
        }

        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        public boolean isSrt() {
            return isSrt(scheme);
        }

        public boolean isSldp() {
            return isSldp(scheme);
        }

        public boolean isHttp() {
            return isHttp(scheme);
        }
    }

    public static UriResult parseUrl(Context context, String url) {
        UriResult result = new UriResult();
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            result.error = ex.getMessage();
            return result;
        }

        String host = uri.getHost();
        if (host == null) {
            result.error = context.getString(R.string.no_host);
            return result;
        }
        result.host = host;
        String scheme = uri.getScheme();
        if (scheme == null) {
            result.error = context.getString(R.string.no_scheme);
            return result;
        }
        // The check is case-insensitive, but the message echoes the scheme as typed.
        if (!SUPPORTED_SCHEMES.contains(scheme.toLowerCase())) {
            result.error = String.format(context.getString(R.string.unsupported_scheme), scheme);
            return result;
        }
        result.scheme = scheme.toLowerCase();
        if (result.isRtmp()) {
            String[] segments = url.split("/");
            if (segments.length < 5) {
                result.error = context.getString(R.string.no_app_stream);
                return result;
            }
        }
        int port = uri.getPort();
        // getPort returns -1 when no port is given, so an SRT URL without an explicit port is
        // rejected.
        if (result.isSrt() && port <= 0) {
            result.error = context.getString(R.string.no_port);
            return result;
        }

        String resultUri = url;
        // For SRT only scheme, host and port are kept, so any path, query or user info in the
        // input is dropped from uri; the scheme keeps its original case here.
        if (result.isSrt()) {
            resultUri = scheme + "://" + host + ":" + port;
        } else {
            String userInfo = uri.getUserInfo();
            if (userInfo != null) {
                String[] info = userInfo.split(":");
                // Credentials are stored only when the user info splits into exactly two parts.
                // Otherwise they are still stripped from uri below but not kept.
                if (info.length == 2) {
                    result.username = info[0];
                    result.password = info[1];
                }
                int at = resultUri.indexOf("@");
                if (at != -1) {
                    resultUri = scheme + "://" + resultUri.substring(at + 1);
                }
            }
        }

        result.uri = resultUri;
        return result;
    }

    public static String toRegisteredScheme(String validUri) {
        Uri uri = Uri.parse(validUri);
        if (uri.getHost() == null || uri.getScheme() == null) {
            return null;
        }

        String scheme = uri.getScheme().toLowerCase();
        if (!SUPPORTED_SCHEMES.contains(scheme)) {
            return null;
        }

        if (scheme.equals("ws")) {
            int index = validUri.indexOf("://");
            if (index != -1) {
                validUri = "sldp" + validUri.substring(index);
            }
        }

        if (scheme.equals("wss")) {
            int index = validUri.indexOf("://");
            if (index != -1) {
                validUri = "sldps" + validUri.substring(index);
            }
        }
        return validUri;
    }

    /**
     * Returns a stream for a new image in the DCIM/SLDP folder and appends its file path or
     * content URI to nameMsg when one is given; the caller writes the data and closes the stream.
     * Returns null when external storage isn't mounted, the media insert returns no URI, or the
     * file can't be opened.
     */
    public static OutputStream newImageFile(Context context, Bitmap.CompressFormat format, StringBuilder nameMsg) {
        try {
            // Below Android 10 the file is created directly under public DCIM. From Android 10 on,
            // the image is registered through MediaStore with a relative path instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = getDirectory();
                if (file != null) {
                    file = new File(file, createImageFilename(format));
                    if (nameMsg != null) {
                        nameMsg.append(file.getAbsolutePath());
                    }
                    return new FileOutputStream(file);
                }
            } else {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, createImageFilename(format));
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + "SLDP");
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);


                Uri imageUri =
                        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (imageUri != null) {
                    if (nameMsg != null) {
                        nameMsg.append(imageUri.toString());
                    }
                    return contentResolver.openOutputStream(imageUri);
                }
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Failed to open file ");
        }
        return null;
    }

    /**
     * Returns DCIM/SLDP under public external storage, creating it when absent, or null when
     * external storage isn't mounted.
     */
    public static File getDirectory() {
        File file = null;
        if (isExternalStorageWritable()) {
            String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            file = new File(folder, "SLDP");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }


    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * The name is IMG_, then the local date and time as yyyyMMdd_HHmmss, then the format's
     * extension. Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String createImageFilename(Bitmap.CompressFormat format) {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date()) + EXT_MAP.get(format);
    }


    private static Class<?> getSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Reads a platform property through reflection on android.os.SystemProperties.get. Any
     * failure, including the class not being found, is logged and yields null.
     */
    private static String getSystemProperty(String name) {
        try {
            Method get = getSystemPropertiesClass().getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read system property " + name, ex);
        }
        return null;
    }


    /**
     * Returns the display size in pixels. A property value such as 3840x2160 parses to x 3840 and
     * y 2160; the property key depends on the SDK level.
     */
    public static Point getDisplaySize(Context context) {
        String wmDisplaySizeProp = Util.SDK_INT < 28
                ? "sys.display-size"
                : "vendor.display-size";
        Point displaySize = new Point();
        boolean success = false;
        String value = getSystemProperty(wmDisplaySizeProp);
        if (value != null && !value.isEmpty()) {
            try {
                // Only a value with exactly two parts that both parse to positive integers counts.
                // Anything else leaves success false and falls through to the display query.
                String[] pieces = value.trim().split("x");
                if (pieces.length == 2) {
                    displaySize.x = Integer.parseInt(pieces[0]);
                    displaySize.y = Integer.parseInt(pieces[1]);

                    if (displaySize.x > 0 && displaySize.y > 0) {
                        success = true;
                    }
                }
            } catch (NumberFormatException ignored) {
            }

            if (!success) {
                Log.e(TAG, "Failed to parse display size: " + displaySize);
            }
        }
        // The fallback uses the physical mode size on API 23 and up, the real size including
        // system decorations on 17 and up, and the app-usable size otherwise.
        if (!success) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            //noinspection deprecation
            Display display = wm.getDefaultDisplay();
            if (Util.SDK_INT >= 23) {
                Display.Mode mode = display.getMode();
                displaySize.x = mode.getPhysicalWidth();
                displaySize.y = mode.getPhysicalHeight();
            } else if (Util.SDK_INT >= 17) {
                //noinspection deprecation
                display.getRealSize(displaySize);
            } else {
                //noinspection deprecation
                display.getSize(displaySize);
            }
        }
        return displaySize;
    }

    /**
     * Imports streams from an M3U playlist at uri and returns how many were saved. It returns 0
     * when the file can't be opened or read, or when its first non-blank line doesn't start with
     * #EXTM3U. Streams saved before a read error stay stored even though 0 is returned.
     */
    static int importPlaylist(Uri uri, Context context) {
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null) {
                return 0;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open file");
            return 0;
        }
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // Try-with-resources closes the descriptor on every exit path, including the early return
        // after the header check.
        try (parcelFileDescriptor) {
            String line;
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            // Skips leading blank lines so the header check looks at the first line with content.
            do {
                line = bufferedReader.readLine();
                if (line != null) {
                    line = line.trim();
                }
            } while (line != null && line.length() == 0);

            if (line == null || !line.startsWith("#EXTM3U")) {
                fileInputStream.close();
                return 0;
            }

            int count = 0;
            String name = "";
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                // An #EXTINF line supplies the name for the next URL, taken from the text after
                // its last comma, so #EXTINF:-1,News yields News.
                if (line.startsWith("#EXTINF")) {
                    int virgule = line.lastIndexOf(',');
                    if (virgule > 0) {
                        name = line.substring(virgule + 1).trim();
                    }
                    continue;
                }
                // Other directives and blank lines are skipped without clearing a pending name.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Entries that parseUrl rejects are skipped. The stored URL is the original line,
                // not the credential-stripped uri, and a URL without a preceding title uses itself
                // as its name.
                UriResult uriResult = SettingsUtils.parseUrl(context, line);
                if (uriResult.uri != null) {
                    if (name.isEmpty()) {
                        name = line;
                    }
                    Stream stream = StreamHelper.newStream(name, line);
                    ObjectBox.get().boxFor(Stream.class).put(stream);
                    count++;
                }
                // The name is reset after every URL line, valid or not, so a title applies to one
                // entry only.
                name = "";

            }

            fileInputStream.close();
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read line");
            return 0;
        }
    }
}
