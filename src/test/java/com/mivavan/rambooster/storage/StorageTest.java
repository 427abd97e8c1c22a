/*
 * Tests the storage screen, opened through FragmentWrapper, against files that setUp writes under
 * the external storage directory and StatFs figures registered for it, then follows its rows into
 * the file lists, the cache dialog and the app manager. Sizes are worked out off the main thread,
 * so tests poll with waitFor, which idles the main looper between real-time sleeps until a row
 * shows the expected size. ShadowTwoVolumes adds a second volume under the static sdcard field,
 * which a test sets and registers before the screen asks for volumes. Deletes go through a row's
 * check box and a confirm dialog; uninstalls go through the app manager and its result back to the
 * storage screen.
 */
package com.mivavan.rambooster.storage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.StartApp;
import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.BetaUtil;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The storage screen and the screens its rows open, on files written under the external storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
	// the device storage as registered below
	private static final long TOTAL = 1000 * 4096, AVAIL = 250 * 4096;
	// photos, videos and music written below
	private static final long MEDIA = 15000;

	private Application app;
	/**
	 * The external storage directory that every test file is written under.
	 */
	private File root;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = Environment.getExternalStorageDirectory();
		// Media sizes: photos 3000 + 2000 = 5000, videos 5000, music 4000 + 1000 = 5000, together
		// the 15000 of MEDIA; f.bin and notes.txt count only as others.
		write("DCIM/a.jpg", 3000);
		write("DCIM/b.png", 2000);
		write("Movies/c.mp4", 5000);
		write("Music/d.mp3", 4000);
		write("Music/e.mp3", 1000);
		write("Download/big/f.bin", 9000);
		write("notes.txt", 100);
		// 75 % used
		ShadowStatFs.registerStats(root, 1000, 250, 250);
		// The stored system cache size that the cache row shows, 123456 bytes.
		Config.get(app).setCacheSystem(123456);
		// the app catalogue is a singleton: start each test with this test's packages
		AppManBeta.get(app).reset();
	}

	/**
	 * Creates parent folders as needed and writes size zero bytes, so the file's length is exactly
	 * size.
	 */
	private void write(String name, int size) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
	}

	/**
	 * Grants both storage permissions before the screen opens, so it fills without asking; the
	 * permission tests leave this out.
	 */
	private void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Polls for up to 10 s of wall-clock time. Each round idles the main looper so results posted
	 * from background work are delivered, then checks the condition before the deadline, so a
	 * condition that turns true on the last round still passes. Otherwise it sleeps 20 ms and
	 * tries again.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (done.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * The view must be a TextView; any other view throws ClassCastException.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Formats bytes the way the platform does, so the expected row texts match.
	 */
	private String size(long bytes) {
		return Formatter.formatFileSize(app, bytes);
	}

	/**
	 * A row's size text is the detail view inside that row.
	 */
	private static String rowText(Activity a, int row) {
		return text(a.findViewById(row).findViewById(R.id.detail));
	}

	/**
	 * Opens FragmentWrapper with EXTRA_ID 10 and runs it through create, start and resume.
	 */
	private FragmentWrapper openStorage() {
		Intent i = new Intent(app, FragmentWrapper.class).putExtra(FragmentWrapper.EXTRA_ID, 10);
		return Robolectric.buildActivity(FragmentWrapper.class, i).setup().get();
	}

	/** The screen once every row has its size (others settles last, when each kind is done). */
	private FragmentWrapper openStorageDone() throws Exception {
		final FragmentWrapper a = openStorage();
		// Others is TOTAL - AVAIL - MEDIA = 4096000 - 1024000 - 15000 = 3057000 bytes, with
		// 4096-byte blocks.
		waitFor(() -> rowText(a, R.id.item_other).equals(size(TOTAL - AVAIL - MEDIA)));
		return a;
	}

	/**
	 * Takes the next started intent off the queue, checks its class and starts that activity with
	 * it.
	 */
	private <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * A ListView has no child views until it is measured and laid out, so it is given 480 x 800
	 * first. position indexes the visible children, which matches the adapter position while the
	 * list is not scrolled.
	 */
	private static void checkRow(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).findViewById(R.id.check).performClick();
	}

	/**
	 * Presses delete, confirms in the dialog that follows, then idles so the removal and the new
	 * total are shown.
	 */
	private static void deleteChecked(Activity a) {
		a.findViewById(R.id.delete).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Where ShadowTwoVolumes places the second volume; a test sets it before its screen starts.
	 */
	static File sdcard;

	/** Robolectric's context knows one volume; this one also has the SD card sdcard. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowTwoVolumes extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// The usual external files dir first and one on sdcard second, so the screen sees two
			// volumes.
			return new File[] { getExternalFilesDir(type),
					new File(sdcard, "Android/data/com.belrolia.rambooster/files") };
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowTwoVolumes.class)
	public void dashboardOpensStorageWithEachRowSize() throws Exception {
		grant();
		// an SD card, 95 % used
		sdcard = new File(root.getParentFile(), "sdcard1");
		// 50 of 1000 blocks free, so the card is 95 % used.
		ShadowStatFs.registerStats(sdcard, 1000, 50, 50);
		// a user app of 7 000 000 bytes
		install("com.example.big", 0, 7000000);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// the dashboard measures the system cache (nothing here); the storage screen shows the stored size
		waitFor(() -> Config.get(app).getSystemCacheSize() == 0);
		Config.get(app).setCacheSystem(123456);
		main.findViewById(R.id.btJunkFile).performClick();
		final FragmentWrapper a = startNext(main, FragmentWrapper.class);
		waitFor(() -> rowText(a, R.id.item_other).equals(size(TOTAL - AVAIL - MEDIA)));
		// App sizes can arrive after the others row, so the test also waits for the apps row to
		// leave 0.
		waitFor(() -> !rowText(a, R.id.item_apps).equals(size(0)));
		StartApp.screenshot(a, "storage.png");
		assertEquals(size(5000), rowText(a, R.id.item_photo));
		assertEquals(size(5000), rowText(a, R.id.item_video));
		assertEquals(size(5000), rowText(a, R.id.item_music));
		// Free row: AVAIL = 250 * 4096 = 1024000 bytes.
		assertEquals(size(AVAIL), rowText(a, R.id.item_avial));
		assertEquals(size(123456), rowText(a, R.id.item_cache));
		assertEquals(size(7000000), rowText(a, R.id.item_apps));

		// one block per volume, each under its name with its used / total line and status
		ViewGroup list = (ViewGroup) a.findViewById(R.id.storage_list);
		// Children alternate title and block: 0 is the device title, 1 the device block, 2 the SD
		// title and 3 the SD block.
		assertEquals(app.getString(R.string.device_storage), text(list.getChildAt(0)));
		assertEquals(app.getString(R.string.external_storage), text(list.getChildAt(2)));
		assertTrue(text(list.getChildAt(1).findViewById(R.id.detail_total)).startsWith(app.getString(R.string.percent_free)));
		// 75 % used counts as good storage and 95 % as low.
		assertEquals(app.getString(R.string.goodstorage), text(list.getChildAt(1).findViewById(R.id.status)));
		assertEquals(app.getString(R.string.low_storage), text(list.getChildAt(3).findViewById(R.id.status)));
		// no system cache row on the SD card
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.item_cache).getVisibility());
	}

	@Test
	public void oneVolumeShowsItsUsedTotalAndStatusWithoutTitle() throws Exception {
		grant();
		FragmentWrapper a = openStorageDone();
		StartApp.screenshot(a, "storage_single.png");
		// the volume's block alone, with its used / total line (75 % used is good storage)
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.storage_list)).getChildCount());
		// With a single volume, the used / total line is still shown.
		assertTrue(a.findViewById(R.id.detail_total).isShown());
		assertTrue(text(a.findViewById(R.id.detail_total)).startsWith(app.getString(R.string.percent_free)));
		assertEquals(app.getString(R.string.goodstorage), text(a.findViewById(R.id.status)));
	}

	@Test
	public void rowsOpenTheirListsAndDeleteShrinksTotal() throws Exception {
		grant();
		FragmentWrapper a = openStorageDone();

		a.findViewById(R.id.item_video).performClick();
		final DetailFileStorageActivity videos = startNext(a, DetailFileStorageActivity.class);
		// Only c.mp4 is a video.
		waitFor(() -> ((ListView) videos.findViewById(R.id.list)).getCount() == 1);
		assertEquals("c.mp4", ((FileEntry) ((ListView) videos.findViewById(R.id.list)).getItemAtPosition(0)).name);

		a.findViewById(R.id.item_music).performClick();
		final DetailMusicActivity music = startNext(a, DetailMusicActivity.class);
		// Both mp3 files are listed.
		waitFor(() -> ((ListView) music.findViewById(R.id.list)).getCount() == 2);

		a.findViewById(R.id.item_photo).performClick();
		final DetailFileStorageActivity photos = startNext(a, DetailFileStorageActivity.class);
		final ListView list = (ListView) photos.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 2);
		// Total line: 2 files of 3000 + 2000 = 5000 bytes.
		assertEquals(photos.getString(R.string.storage_files_total, 2, size(5000)), text(photos.findViewById(R.id.total)));
		StartApp.screenshot(photos, "storage_photos.png");

		// a tap opens the file in a viewer
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(photos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getType().startsWith("image/"));

		// The list order is not fixed here, so the test looks up which row holds a.jpg.
		int jpg = ((FileEntry) list.getItemAtPosition(0)).name.equals("a.jpg") ? 0 : 1;
		checkRow(list, jpg);
		deleteChecked(photos);
		assertFalse(new File(root, "DCIM/a.jpg").exists());
		assertTrue(new File(root, "DCIM/b.png").exists());
		// After a.jpg is deleted, only b.png is left and the total drops to 1 file of 2000 bytes.
		assertEquals(1, list.getCount());
		assertEquals(photos.getString(R.string.storage_files_total, 1, size(2000)), text(photos.findViewById(R.id.total)));
	}

	@Test
	public void othersListsFoldersBySizeAndDeletes() throws Exception {
		grant();
		FragmentWrapper a = openStorageDone();
		a.findViewById(R.id.item_other).performClick();
		final SdcardBoosterActivity others = startNext(a, SdcardBoosterActivity.class);
		final ListView list = (ListView) others.findViewById(R.id.list);
		waitFor(() -> list.getCount() > 0);
		// Entries in the storage root, largest first: the Download folder holds f.bin, 9000 bytes.
		assertEquals("Download", ((FileEntry) list.getItemAtPosition(0)).name);
		assertEquals(9000, ((FileEntry) list.getItemAtPosition(0)).size);
		// notes.txt, at 100 bytes, is the smallest entry, so it comes last.
		assertEquals("notes.txt", ((FileEntry) list.getItemAtPosition(list.getCount() - 1)).name);
		StartApp.screenshot(others, "storage_others.png");

		// a folder opens its contents
		list.performItemClick(null, 0, 0);
		// Tapping a folder starts a screen with its absolute path in the path extra.
		Intent sub = shadowOf(others).getNextStartedActivity();
		assertEquals(new File(root, "Download").getAbsolutePath(), sub.getStringExtra("path"));

		checkRow(list, 0);
		deleteChecked(others);
		assertFalse(new File(root, "Download").exists());
		// Without Download, the rest is DCIM 5000 + Movies 5000 + Music 5000 + notes.txt 100 =
		// 15100 bytes.
		assertEquals(others.getString(R.string.storage_files_total, list.getCount(), size(15100)),
				text(others.findViewById(R.id.total)));
	}

	@Test
	public void othersOpensAFileOfUnknownTypeInAnyViewer() throws Exception {
		grant();
		// Written before the screen opens so that it is counted; at 50 bytes it becomes the
		// smallest entry.
		write("data.zzz", 50);
		FragmentWrapper a = openStorageDone();
		a.findViewById(R.id.item_other).performClick();
		final SdcardBoosterActivity others = startNext(a, SdcardBoosterActivity.class);
		final ListView list = (ListView) others.findViewById(R.id.list);
		waitFor(() -> list.getCount() > 0);
		list.performItemClick(null, list.getCount() - 1, 0); // the smallest: data.zzz
		assertEquals("*/*", shadowOf(others).getNextStartedActivity().getType());
	}

	@Test
	public void cacheRowClearsOrOpensDetail() throws Exception {
		grant();
		FragmentWrapper a = openStorageDone();
		a.findViewById(R.id.item_cache).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The neutral button opens ClearCacheActivity for a result.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowActivity.IntentForResult detail = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ClearCacheActivity.class.getName(), detail.intent.getComponent().getClassName());

		a.findViewById(R.id.item_cache).performClick();
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button clears the cache: the stored size becomes 0 and the row is hidden.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, Config.get(app).getSystemCacheSize());
		assertEquals(View.GONE, a.findViewById(R.id.item_cache).getVisibility());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowTwoVolumes.class)
	public void appsRowOpensAppManager() throws Exception {
		grant();
		sdcard = new File(root.getParentFile(), "sdcard1");
		ShadowStatFs.registerStats(sdcard, 1000, 50, 50);
		FragmentWrapper a = openStorageDone();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.storage_list);

		list.getChildAt(1).findViewById(R.id.item_apps).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Both Applications rows use request code 101 and EXTRA_ID 11; only the SD row adds a tab
		// extra.
		assertEquals(101, r.requestCode);
		assertEquals(FragmentWrapper.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(11, r.intent.getIntExtra(FragmentWrapper.EXTRA_ID, -1));
		assertFalse(r.intent.hasExtra(BetaUtil.EXTRA_TAB));

		// the SD card's apps row opens the SD-card tab
		list.getChildAt(3).findViewById(R.id.item_apps).performClick();
		r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(101, r.requestCode);
		assertEquals(11, r.intent.getIntExtra(FragmentWrapper.EXTRA_ID, -1));
		assertEquals(BetaUtil.TAB_SDCARD, r.intent.getIntExtra(BetaUtil.EXTRA_TAB, -1));
	}

	/**
	 * Adds an installed package whose PackageStats codeSize is size. The given flags are kept and
	 * FLAG_INSTALLED is added, e.g. FLAG_EXTERNAL_STORAGE puts the app's size on the SD card row.
	 */
	private void install(String pkg, int flags, long size) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = size;
		shadowOf(app.getPackageManager()).addPackage(pi, stats);
	}

	/** Opens the app manager from an Applications row, uninstalls pkg there and comes back. */
	private void uninstallFrom(FragmentWrapper storage, View row, String pkg) throws Exception {
		row.findViewById(R.id.item_apps).performClick();
		ShadowActivity.IntentForResult r = shadowOf(storage).getNextStartedActivityForResult();
		// The manager is built from the intent the storage screen started for a result.
		FragmentWrapper manager = Robolectric.buildActivity(FragmentWrapper.class, r.intent).setup().get();
		ListView apps = manager.findViewById(R.id.list);
		// Waits for more than one item, because the search below starts at index 1.
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 1);
		for (int i = 1; i < apps.getAdapter().getCount(); i++) {
			if (pkg.equals(((App) apps.getAdapter().getItem(i)).getPackage())) apps.performItemClick(null, i, 0);
		}
		// Idling shows the confirm dialog the tap opened; pressing its positive button leads to
		// the uninstall request.
		shadowOf(getMainLooper()).idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] delete = new Intent[1];
		// Each poll takes one started activity off the queue, so intents other than ACTION_DELETE
		// are dropped while waiting.
		waitFor(() -> (delete[0] = shadowOf(manager).getNextStartedActivity()) != null
				&& Intent.ACTION_DELETE.equals(delete[0].getAction()));
		// The package is removed from the package manager, as after an uninstall, before both
		// results are handed back.
		shadowOf(app.getPackageManager()).removePackage(pkg);
		shadowOf(manager).receiveResult(delete[0], Activity.RESULT_OK, null);
		// This result makes the storage screen count the apps again.
		shadowOf(storage).receiveResult(r.intent, Activity.RESULT_OK, null);
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowTwoVolumes.class)
	public void uninstalledAppsLeaveTheApplicationsRows() throws Exception {
		grant();
		sdcard = new File(root.getParentFile(), "sdcard1");
		ShadowStatFs.registerStats(sdcard, 1000, 50, 50);
		install("com.example.big", 0, 7000000);
		install("com.example.small", 0, 3000000);
		// The device row holds 7000000 + 3000000 = 10000000 and the SD card row holds the moved
		// app's 5000000.
		install("com.example.moved", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 5000000);
		FragmentWrapper a = openStorageDone();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.storage_list);
		View device = list.getChildAt(1), card = list.getChildAt(3);
		Callable<String> deviceApps = () -> text(device.findViewById(R.id.item_apps).findViewById(R.id.detail));
		Callable<String> cardApps = () -> text(card.findViewById(R.id.item_apps).findViewById(R.id.detail));
		waitFor(() -> deviceApps.call().equals(size(10000000)) && cardApps.call().equals(size(5000000)));

		uninstallFrom(a, device, "com.example.small");
		// With small removed, the device row drops to 7000000.
		waitFor(() -> deviceApps.call().equals(size(7000000)));
		uninstallFrom(a, card, "com.example.moved");
		// With moved removed, the SD card row shows 0 while the device row keeps 7000000.
		waitFor(() -> cardApps.call().equals(size(0)));
		assertEquals(size(7000000), deviceApps.call());
	}

	@Test
	public void withoutPermissionAsksAndFillsWhenGranted() throws Exception {
		final FragmentWrapper a = openStorage();
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		// Only the low 16 bits are compared, so any bits set above them do not matter.
		assertEquals(16, req.requestCode & 0xffff);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, req.requestedPermissions[0]);
		shadowOf(getMainLooper()).idle();
		// Without the permission, the photo row keeps its label instead of a size.
		assertEquals(app.getString(R.string.photo), rowText(a, R.id.item_photo));

		grant();
		// Granting and then passing the result fills the rows and keeps the screen open.
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		waitFor(() -> rowText(a, R.id.item_photo).equals(size(5000)));
		assertFalse(a.isFinishing());
	}

	@Test
	public void refusedPermissionClosesTheScreen() {
		FragmentWrapper a = openStorage();
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		// A denied result finishes the screen.
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(a.isFinishing());
	}
}
