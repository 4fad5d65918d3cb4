/*
 * Exposes Android device and app queries to Lua as a module table: device model, API level, total
 * memory, language, country, install date, current time and a density-based banner height. It also
 * offers actions that save PNG bytes to the gallery, open a share chooser and request runtime
 * permissions. invoke builds the table from ModuleFunction wrappers; each wrapper reads its
 * arguments from the Lua stack, pushes its results and returns how many it pushed. Creating the
 * loader starts a background TrueTime sync, and requestRealDateTime reports only after that sync
 * finishes, through the callback stored by setRealDateTimeCallback. Permission-dependent work
 * registers a listener with TPNEnvironment and uses the returned id as the request code; the
 * listener unregisters itself once a result with that code arrives.
 */
package plugin.nativemisc;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.instacart.library.truetime.TrueTime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNEnvironmentBase;
import plugin.tpnlibrarybase.TPNPermissionListener;

/**
 * Implements the Lua <code>require</code> function.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class LuaLoader implements JavaFunction {
    // Log tag shared by every Log call in this class.
    private static final String TAG = "TPNNATIVEMISC";

    // Written by setRealDateTimeCallback and read by requestRealDateTime; each new call to the
    // setter replaces the previous callback.
    private LuaCallback realDateTimeCallback = null;

    /**
     * Creates an instance of the LuaLoader class and starts initializing TrueTime.
     */
    public LuaLoader() {
        // The sync does network work, so it runs off the calling thread; until it completes,
        // TrueTime.isInitialized() returns false.
        new InitTrueTimeAsyncTask().execute();
    }

    /**
     * Called when this library is first loaded.
     * <p>
     * Sets up a table for the library and registers its functions. Returns the
     * newly created table.
     *
     * @param luaState the Lua state
     * @return the number of values left on the stack
     */
    @Override
    public int invoke(LuaState luaState) {
        // create plugin library table
        ModuleFunction[] functionList = new ModuleFunction[]{
                new ModuleFunction("getDeviceModel", new JavaFunction() {
                    public int invoke(LuaState L) {
                        L.pushString(getAndroidModel());
                        // The return value tells Lua how many values were pushed, here the single
                        // model string.
                        return 1;
                    }
                }),
                new ModuleFunction("getAndroidApiLevel", new JavaFunction() {
                    public int invoke(LuaState L) {
                        L.pushInteger(getAndroidApiLevel());
                        return 1;
                    }
                }),
                new ModuleFunction("saveToGallery", new JavaFunction() {
                    public int invoke(LuaState L) {
                        // saveToGallery pushes nothing; its outcome reaches Lua only through the
                        // optional callback.
                        return saveToGallery(L);
                    }
                }),
                new ModuleFunction("getDeviceLanguage", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return getDeviceLanguage(L);
                    }
                }),
                new ModuleFunction("showActivityPopup", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return showActivityPopup(L);
                    }
                }),
                new ModuleFunction("hasAppInstalled", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return hasAppInstalled(L);
                    }
                }),
                new ModuleFunction("getDeviceMemoryTotal", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return getDeviceMemoryTotal(L);
                    }
                }),
                new ModuleFunction("getBannerHeight", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return getBannerHeight(L);
                    }
                }),
                new ModuleFunction("getPlatformVersion", new JavaFunction() {
                    public int invoke(LuaState L) {
                        L.pushString(getPlatformVersion());
                        return 1;
                    }
                }),
                new ModuleFunction("getCountryCode", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return getCountryCode(L);
                    }
                }),
                new ModuleFunction("getInstallAppDate", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return getInstallAppDate(L);
                    }
                }),
                new ModuleFunction("getTimeInMilli", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return getTimeInMilli(L);
                    }
                }),
                new ModuleFunction("requestRealDateTime", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return requestRealDateTime(L);
                    }
                }),
                new ModuleFunction("setRealDateTimeCallback", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return setRealDateTimeCallback(L);
                    }
                }),
                new ModuleFunction("requestPermission", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return requestPermission(L);
                    }
                }),
                new ModuleFunction("convertISODateToTimezone", new JavaFunction() {
                    // Pushes one value: the converted string, or nil when parsing fails.
                    public int invoke(LuaState L) { return convertISODateToTimezone(L); }
                }),
        };

        // pushModuleTable puts the registered functions into a new table, and its count of values
        // left on the stack becomes the result of require.
        return luaState.pushModuleTable(functionList);
    }

    // get banner height of device
    private int getBannerHeight(LuaState L) {
        DisplayMetrics displayMetrics = TPNEnvironment.getActivity().getResources().getDisplayMetrics();
        // Converts the pixel height to density-independent units; for example, 1920 px at density
        // 3.0 gives 640 dp.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        float bannerHeight;

        // The boundaries are inclusive: up to 400 dp picks 32, up to 720 dp picks 50, and anything
        // taller picks 90, all in dp.
        if (dpHeight <= 400) {
            bannerHeight = 32;
        } else if (dpHeight <= 720) {
            bannerHeight = 50;
        } else {
            bannerHeight = 90;
        }

        // Converts back to pixels; in the 640 dp example the 50 dp band times 3.0 gives 150 px.
        float bannerHeightPixels = bannerHeight * displayMetrics.density;

        L.pushNumber(bannerHeightPixels);
        return 1;
    }

    private int getDeviceMemoryTotal(LuaState L) {
        ActivityManager activityManager = (ActivityManager) TPNEnvironment.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place rather than returning a new one.
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is a byte count, pushed as a Lua number.
        L.pushNumber(memoryInfo.totalMem);
        return 1;
    }

    // find a app in device
    private int hasAppInstalled(LuaState L) {
        // checkString raises a Lua error when the first argument is missing.
        String packageName = L.checkString(1);
        PackageManager pm = TPNEnvironment.getActivity().getPackageManager();
        boolean appInstalled;
        try {
            // A successful lookup means the package is installed; only NameNotFoundException maps
            // to false, and other exceptions propagate to Lua.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        L.pushBoolean(appInstalled);
        return 1;
    }

    private String getAndroidModel() {
        return android.os.Build.MODEL;
    }

    private int saveToGallery(LuaState luaState) {
        // The image arrives as a Lua string read as raw bytes.
        byte[] imageBytes = luaState.checkBytes(1);
        LuaCallback callback = null;
        // The second argument is optional, but when it is given it must be a function; it is
        // wrapped so it can be called after this method has returned.
        if (!luaState.isNoneOrNil(2)) {
            luaState.checkType(2, LuaType.FUNCTION);
            callback = LuaCallback.fromLua(luaState, 2);
        }

        GameActivity activity = TPNEnvironment.getActivity();

        // Without the write permission, the save is deferred until the permission result arrives;
        // with it, the save runs synchronously right here.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            class WriteStorageListener implements TPNPermissionListener {
                /**
                 * Request code this listener answers to; it is set after registration because the
                 * id comes from TPNEnvironment.
                 */
                private int writePermissionCode;
                byte[] bytes;
                LuaCallback callback;

                WriteStorageListener(byte[] bytes, LuaCallback callback) {
                    this.bytes = bytes;
                    this.callback = callback;
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Registered listeners can receive results for other requests, so only the
                    // code assigned at registration is handled.
                    if (requestCode == writePermissionCode) {
                        for (int i = 0; i < permissions.length; i ++) {
                            String permission = permissions[i];
                            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    // On a grant, commitSaveToGallery reports success or failure
                                    // to the callback itself.
                                    commitSaveToGallery(bytes, callback);
                                } else if (callback != null) {
                                    callback.invokeWithLove(false, "Permission denied.");
                                }
                            }
                        }

                        // The listener removes itself after its own result, whether granted or
                        // denied, so it does not stay registered.
                        TPNEnvironment.unregisterPermissionListeners(this);
                    }
                }

                private void setWritePermissionCode(int writePermissionCode) {
                    this.writePermissionCode = writePermissionCode;
                }
            }

            WriteStorageListener listener = new WriteStorageListener(imageBytes, callback);
            int permissionId = TPNEnvironment.registerPermissionListeners(listener);
            // The id must be stored before requestPermissions is called, because the listener
            // compares each incoming request code against it.
            listener.setWritePermissionCode(permissionId);
            activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
        } else {
            commitSaveToGallery(imageBytes, callback);
        }

        // Returns immediately in both branches; results reach Lua only through the callback.
        return 0;
    }

    private void commitSaveToGallery(byte[] imageBytes, LuaCallback callback) {
        ContentValues values = new ContentValues();
        // DATE_TAKEN is epoch milliseconds; the MIME type is always PNG, whatever the bytes
        // contain.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver resolver = TPNEnvironment.getActivity().getContentResolver();
        // insert creates the media entry; a null result means no entry exists to write into, which
        // is reported to the callback.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            if (callback != null) {
                callback.invokeWithLove(false, "Unable to create the gallery entry");
            }
            return;
        }

        try {
            OutputStream stream = resolver.openOutputStream(uri);

            // The bytes go into the storage behind the new entry's URI.
            stream.write(imageBytes);
            stream.close();

            if (callback != null) {
                // Success is signalled with true alone; failures pass false plus a message that
                // includes the URI.
                callback.invokeWithLove(true);
            }
        } catch (FileNotFoundException e) {
            if (callback != null) {
                callback.invokeWithLove(false, "Unable to open output file '" + uri + "': " + e);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.invokeWithLove(false, "Unable to write output file '" + uri + "': " + e);
            }
        }
    }

    private int getAndroidApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public int getDeviceLanguage(LuaState L) {
        // This is the language code of the default locale, such as "en" for an English locale.
        String deviceLanguage = Locale.getDefault().getLanguage();
        L.pushString(deviceLanguage);
        return 1;
    }

    private String getPlatformVersion() {
        // This is the user-visible release string, unlike the integer API level returned by
        // getAndroidApiLevel.
        return Build.VERSION.RELEASE;
    }

    public int showActivityPopup(LuaState L) {
        // checkBundle converts the table in argument 1; each of its keys message, url and
        // imagePath is optional.
        Bundle bundle = L.checkBundle(1);

        Intent intent = new Intent(Intent.ACTION_SEND);

        String message = bundle.getString("message");
        if (message != null) {
            // The message becomes the share subject, and the url becomes the share text.
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
        }

        String url = bundle.getString("url");
        if (url != null) {
            intent.putExtra(Intent.EXTRA_TEXT, url);
        }

        String imagePath = bundle.getString("imagePath");
        if (imagePath != null) {
            try {
                // The fixed cache file name means each shared image overwrites the previous copy.
                File cacheFile = new File(TPNEnvironment.getActivity().getCacheDir(), "sharedImage.png");


                File file = new File(imagePath);
                copyFile(file, cacheFile);

                // getUriForFile needs a FileProvider declared under this package-based authority
                // with paths that cover the cache directory.
                Uri uri = FileProvider.getUriForFile(TPNEnvironment.getActivity(), TPNEnvironment.getActivity().getPackageName() + ".fileprovider", cacheFile);

                // Lets the receiving app read the content URI without storage permission of its
                // own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/png");
            } catch (IOException e) {
                // A failed copy becomes a Lua error raised to the caller.
                throw new LuaRuntimeException("Unable to execute copy file: " + e);
            }
        } else {
            // Without an image, the share is sent as plain text.
            intent.setType("text/plain");
        }

        // The chooser lets the user pick the target app under the title "Share".
        Intent chooser = Intent.createChooser(intent, "Share");

        TPNEnvironment.getActivity().startActivity(chooser);
        return 0;
    }

    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);

        OutputStream out = new FileOutputStream(dst);

        // Copies in 1 KB chunks; for example, a 2,500-byte file is written as 1024, 1024 and 452
        // bytes.
        byte[] buf = new byte[1024];

        int len;
        // read returns -1 at end of file, so the loop stops on any value of zero or less.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    private int getCountryCode(LuaState L) {
        TelephonyManager tm = (TelephonyManager) TPNEnvironmentBase.getActivity().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // getNetworkCountryIso gives the ISO country code of the current network in lowercase,
        // such as "br", and can be empty when no network is registered.
        String countryCodeValue = tm.getNetworkCountryIso();
        Log.d(TAG, String.format("at getCountryCode : method in native plugin : countryCodeValue : %s", countryCodeValue));
        L.pushString(countryCodeValue);

        return 1;
    }

    private int getInstallAppDate(LuaState L) {
        Context context = TPNEnvironment.getActivity().getAppContext();

        // The empty string is what Lua receives if the package lookup fails.
        String installDate = "";
        try {
            // firstInstallTime is epoch milliseconds from the first install of this package.
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;

            // Formatted as year-month-day in the default time zone.
            installDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(installed));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, String.format("at getInstallAppDate : method in native plugin : exception : %s", e.getMessage()));
        }

        L.pushString(installDate);
        return 1;
    }

    private int getTimeInMilli(LuaState L) {
        // Reads the device clock, not TrueTime, so it follows any manual change to the device
        // time.
        long timeInMilli = System.currentTimeMillis();
        L.pushNumber(timeInMilli);
        return 1;
    }

    private int requestRealDateTime(LuaState L) {
        // Before the background sync finishes, this returns without logging or calling the
        // callback.
        if (TrueTime.isInitialized()) {
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);

            // TrueTime.now() gives the network-corrected time, while new Date() gives the device
            // clock.
            Date date = TrueTime.now();
            Date deviceDate = new Date();

            String realDateTime = format.format(date);
            String deviceDateTime = format.format(deviceDate);
            // toSeconds truncates the difference; for example, a device 60,999 ms ahead counts as
            // 60 s and is not flagged, while 61,000 ms is flagged.
            boolean isWrongDateTime = (Math.abs(TimeUnit.MILLISECONDS.toSeconds(deviceDate.getTime() - date.getTime())) > 60);

            Log.d(TAG, String.format(
                "requestRealDateTime : realDateTime : %s : deviceDateTime : %s : isWrongDateTime : %s",
                realDateTime, deviceDateTime, String.valueOf(isWrongDateTime)
            ));

            // Both strings use the 24-hour pattern above in the default time zone. Without a
            // callback set, the result is only logged.
            if (realDateTimeCallback != null) {
                // The callback receives one table with the keys realDateTime, deviceDateTime and
                // isWrongDateTime.
                realDateTimeCallback.invokeWithLove(new HashMap<String, Object>() {{
                    put("realDateTime", realDateTime);
                    put("deviceDateTime", deviceDateTime);
                    put("isWrongDateTime", isWrongDateTime);
                }});
            }
        }

        return 0;
    }

    private int setRealDateTimeCallback(LuaState L) {
        // Argument 1 is wrapped without a type check here.
        realDateTimeCallback = LuaCallback.fromLua(L, 1);
        return 0;
    }

    private int requestPermission(LuaState L) {
        // Runtime requests happen only on API 33 and above; on older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GameActivity activity = TPNEnvironment.getActivity();
            // The permission name is optional and defaults to the empty string.
            String permissionName = L.checkString(1, "");
            LuaCallback callback = null;
            if (!L.isNoneOrNil(2)) {
                L.checkType(2, LuaType.FUNCTION);
                callback = LuaCallback.fromLua(L, 2);
            }

            // A blank name or an already granted permission ends the call with a log line; no
            // request is made and no callback is invoked.
            if (permissionName.trim().equals("")
                || (activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED)
            ) {
                Log.d(TAG, String.format("Something wrong with asking permission : %s", permissionName));
                return 0;
            } else {
                class RequestPermissionListener implements TPNPermissionListener {
                    private int permissionCode;
                    String permissionName;
                    private LuaCallback callback;

                    RequestPermissionListener(String permissionName, LuaCallback callback) {
                        this.permissionName = permissionName;
                        this.callback = callback;
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (requestCode == permissionCode) {
                            for (int i = 0; i < permissions.length; i ++) {
                                String permission = permissions[i];
                                // Only the POST_NOTIFICATIONS entry is examined; a grant is only
                                // logged, while a denial also calls the callback with false.
                                if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                        Log.d(TAG, "permission : POST_NOTIFICATIONS : granted");
                                    } else {
                                        Log.d(TAG, "permission : POST_NOTIFICATIONS : denied");
                                        if (callback != null) {
                                            callback.invokeWithLove(false, "Permission denied.");
                                        }
                                    }
                                }
                            }

                            TPNEnvironment.unregisterPermissionListeners(this);
                        }
                    }
                }

                RequestPermissionListener listener = new RequestPermissionListener(permissionName, callback);
                int permissionId = TPNEnvironment.registerPermissionListeners(listener);
                // Set before the request is sent, so the code is in place before any result can
                // arrive.
                listener.permissionCode = permissionId;
                activity.requestPermissions(new String[] {permissionName}, permissionId);
            }
        }

        return 0;
    }

    private int convertISODateToTimezone(LuaState L) {
        String utcDateStr = L.checkString(1);

        // Input must end in a literal Z and is read as UTC; for example, T12:00:00Z becomes
        // T09:00:00 on the same day in a UTC-3 device zone.
        SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatFrom.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat formatTo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The output uses the device's default zone and carries no offset suffix.
        formatTo.setTimeZone(TimeZone.getDefault());

        try {
            Date date = formatFrom.parse(utcDateStr);
            L.pushString(formatTo.format(date));
        } catch (Exception e) {
            // Any parse failure pushes nil, so the function still returns exactly one value.
            L.pushNil();
        }

        return 1;
    }

    /**
     * AsyncTask to initialize TrueTime
     */
    private class InitTrueTimeAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The shared-preferences cache stores the sync result in the activity's
                // preferences, and the connection timeout is in milliseconds.
                TrueTime.build()
                    .withNtpHost("time.google.com")
                    .withLoggingEnabled(true)
                    .withSharedPreferencesCache(TPNEnvironment.getActivity())
                    .withConnectionTimeout(31_428)
                    .initialize();
            }

            catch (final Throwable e) {
                // Every Throwable, network failures included, is logged rather than rethrown, so a
                // failed sync does not crash the background thread.
                e.printStackTrace();
                Log.e(TAG, "something went wrong when trying to initialize TrueTime", e);
            }

            // AsyncTask with a Void result type requires returning null.
            return null;
        }
    }
}
