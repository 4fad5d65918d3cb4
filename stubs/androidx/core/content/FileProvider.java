// Stands for AndroidX Core's FileProvider: getUriForFile maps a file to a content URI of the provider
// declared in the manifest under the given authority, using the paths its meta-data
// android.support.FILE_PROVIDER_PATHS names (files-path, cache-path, external-path, root-path).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        Log.d("FileProvider", "getUriForFile " + authority + " " + file);
        try {
            String path = file.getCanonicalPath();
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (info == null) {
                throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
            }
            String bestName = null;
            String bestRoot = "";
            XmlResourceParser paths = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
            for (int type; (type = paths.next()) != XmlPullParser.END_DOCUMENT; ) {
                File base = type != XmlPullParser.START_TAG ? null : baseOf(context, paths.getName());
                if (base != null) {
                    String subPath = paths.getAttributeValue(null, "path");
                    String root = new File(base, subPath == null ? "" : subPath).getCanonicalPath();
                    if ((path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/")) && root.length() > bestRoot.length()) {
                        bestName = paths.getAttributeValue(null, "name");
                        bestRoot = root;
                    }
                }
            }
            if (bestName == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String rest = path.substring(Math.min(path.length(), bestRoot.endsWith("/") ? bestRoot.length() : bestRoot.length() + 1));
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(rest, "/")).build();
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
    }

    private static File baseOf(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            // Only these four tags give a base; others such as external-files-path and
            // external-cache-path give null and are skipped, whereas AndroidX's FileProvider maps
            // them to the app's external files and cache directories.
            default: return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Throws in this stub; AndroidX's FileProvider answers with the file's display name and
        // size.
        throw new UnsupportedOperationException("query " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Throws here; AndroidX gives a MIME type from the file extension.
        throw new UnsupportedOperationException("getType " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here; AndroidX deletes the file.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
