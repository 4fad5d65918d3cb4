/*
 * Calls the nativemisc module from Lua to check device facts, banner height bands, package lookup,
 * gallery saving and permission replies, chooser sharing, clock checks against a time offset and
 * ISO date conversion. Tests steer the host through the host.permissions and ntp.offset system
 * properties. The teardown clears both so neither reaches the next test. Asynchronous replies land
 * in Lua globals and are asserted after the host is pumped.
 */
package plugin.nativemisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class NativeMiscTest {
    private final LuaHost host = new LuaHost();

    @Before
    public void loadModule() {
        // The doubled backslash reaches Lua as the decimal escape \137. save() stores every value
        // passed to its callback in the table saved.
        host.run("nm = require 'plugin.nativemisc'\n"
                + "function save() nm.saveToGallery('\\137PNG', function(...) saved = {...} end) end");
    }

    @After
    public void clearSettings() {
        System.clearProperty("host.permissions");
        System.clearProperty("ntp.offset");
    }

    @Test
    public void deviceAndAppFacts() {
        // The expected values are those of the Robolectric device. In the Lua pattern, %- matches
        // a literal hyphen.
        host.run("assert(nm.getDeviceModel() == 'robolectric' and nm.getAndroidApiLevel() == 35)\n"
                + "assert(nm.getPlatformVersion() == '15' and nm.getDeviceLanguage() == 'en')\n"
                + "assert(type(nm.getDeviceMemoryTotal()) == 'number' and nm.getCountryCode() == '')\n"
                + "assert(math.abs(nm.getTimeInMilli() - os.time() * 1000) < 5000)\n"
                + "assert(nm.getInstallAppDate():match('^%d%d%d%d%-%d%d%-%d%d$'))");
    }

    @Test
    public void bannerHeightBandsIncludeTheirUpperBounds() {
        // At density 2, the pixel heights 800, 802, 1440 and 1442 are 400, 401, 720 and 721 dp. So
        // 400 dp still gives 64 and 720 dp still gives 100, which shows that each band includes
        // its upper bound.
        DisplayMetrics metrics = host.activity.getResources().getDisplayMetrics();
        metrics.density = 2;
        int[][] heights = {{800, 64}, {802, 100}, {1440, 100}, {1442, 180}};
        for (int[] height : heights) {
            metrics.heightPixels = height[0];
            host.run("assert(nm.getBannerHeight() == " + height[1] + ")");
        }
    }

    @Test
    public void hasAppInstalledFindsOwnPackageOnly() {
        host.run("assert(nm.hasAppInstalled('br.com.draderex.tinyautoshop') == true)\n"
                + "assert(nm.hasAppInstalled('com.example.other') == false)\n"
                + "assert(not pcall(nm.hasAppInstalled))");
    }

    @Test
    public void saveToGalleryAsksForStorageAndIgnoresOtherRequestCodes() {
        host.run("save()");
        // A permission result for an unrelated request code must not complete the save, so saved
        // stays nil until the host's own reply is pumped.
        host.activity.onRequestPermissionsResult(9999, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        host.run("assert(saved == nil)");
        host.pump(100, 5000);
        host.run("assert(saved[1] == true and #saved == 1)");
    }

    @Test
    public void saveToGalleryReportsADenial() {
        System.setProperty("host.permissions", "deny");
        host.run("save()");
        host.pump(100, 5000);
        host.run("assert(saved[1] == false and saved[2] == 'Permission denied.')");
    }

    @Test
    public void showActivityPopupSharesTextOrAnImageThroughTheFileProvider() throws Exception {
        File image = new File(host.activity.getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        host.run("nm.showActivityPopup({message = 'Subject', url = 'https://example.com'})");
        host.pump(100, 5000);
        host.run("nm.showActivityPopup({imagePath = '" + image + "'})");
        host.pump(100, 5000);
        Intent text = host.startedActivities.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com", text.getStringExtra(Intent.EXTRA_TEXT));
        Intent shared = host.startedActivities.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared uri names sharedImage.png under the file provider, not the source name
        // shot.png. It carries a read grant so the receiving app can open it.
        assertEquals(Uri.parse("content://br.com.draderex.tinyautoshop.fileprovider/shared_images/sharedImage.png"),
                shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void requestRealDateTimeFlagsADeviceClockTwoMinutesOffOnceACallbackIsSet() {
        System.setProperty("ntp.offset", "120");
        // ntp.offset is read when the module loads, so the module is dropped from package.loaded
        // and required again. The longer pump lets the time lookup finish.
        host.run("package.loaded['plugin.nativemisc'] = nil nm = require 'plugin.nativemisc'");
        host.pump(300, 5000);
        host.run("nm.requestRealDateTime() nm.setRealDateTimeCallback(function(t) real = t end) nm.requestRealDateTime()");
        host.pump(100, 5000);
        // Comparing the two date strings as text works because both use the same zero-padded
        // format, in which text order equals time order.
        host.run("assert(real.isWrongDateTime == true and real.realDateTime > real.deviceDateTime)\n"
                + "assert(real.realDateTime:match('^%d%d%d%d%-%d%d%-%d%d %d%d:%d%d:%d%d$'))");
    }

    @Test
    public void requestPermissionReportsADenial() {
        System.setProperty("host.permissions", "deny");
        host.run("nm.requestPermission('android.permission.POST_NOTIFICATIONS', function(...) result = {...} end)");
        host.pump(100, 5000);
        host.run("assert(result[1] == false and result[2] == 'Permission denied.')");
    }

    @Test
    public void convertISODateToTimezoneGivesLocalTimeOrNil() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // ICU keeps its own default zone, so it is reset to follow the JVM default both here and
        // after the zone is restored.
        android.icu.util.TimeZone.setICUDefault(null); // as Android's TimeZone.setDefault does
        try {
            // In GMT+02:00, 12:00Z becomes 14:00 local time with no zone suffix. A string without
            // the T separator, seconds and zone yields nil.
            host.run("assert(nm.convertISODateToTimezone('2024-05-01T12:00:00Z') == '2024-05-01T14:00:00')\n"
                    + "assert(nm.convertISODateToTimezone('2024-05-01 12:00') == nil)");
        } finally {
            TimeZone.setDefault(zone);
            android.icu.util.TimeZone.setICUDefault(null);
        }
    }
}
