/*
 * Drives Lanceur as the system launcher would and checks what it opens, what it asks for and what
 * it sets up. The helpers lancer and pageOuverte are reused by the update and polling tests.
 * pageOuverte consumes Robolectric's record of started activities, so each call sees only pages
 * opened since the previous one. Each test runs in a fresh application with the local site rule
 * active.
 */
package net.belsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LanceurTest {
	@Rule
	public final SiteLocal site = new SiteLocal();
	private final Application appli = RuntimeEnvironment.getApplication();

	/** Lance l'appli comme le lanceur du système, avec l'adresse donnée s'il y en a une. */
	static Lanceur lancer(Application appli, Uri adresse) {
		// The package manager resolves the MAIN/LAUNCHER activity of this package; setData(null)
		// leaves the intent without an address.
		Intent lancement = appli.getPackageManager()
				.getLaunchIntentForPackage(appli.getPackageName()).setData(adresse);
		// setup takes the activity through create, start and resume, so whatever Lanceur does on
		// opening has happened when this returns.
		return Robolectric.buildActivity(Lanceur.class, lancement).setup().get();
	}

	/** L'intention de la prochaine page ouverte (ACTION_VIEW), ou null. */
	static Intent pageOuverte(Application appli) {
		Intent ouverte;
		// Each call removes one recorded intent, so intents that are not ACTION_VIEW are skipped
		// here and are lost to later calls.
		while ((ouverte = shadowOf(appli).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(ouverte.getAction()))
				return ouverte;
		}
		return null;
	}

	@Test
	public void lanceLeJeuALAdresseDuManifeste() {
		// Granted up front so that Lanceur does not stop to ask for it.
		shadowOf(appli).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		Lanceur lanceur = lancer(appli, null);
		assertEquals("https://galaxie.example/", pageOuverte(appli).getDataString());
		assertTrue(lanceur.isFinishing());
		// The launch leaves a belsanix_appli cookie on the game's address.
		assertTrue(CookieManager.getInstance().getCookie("https://galaxie.example/")
				.contains("belsanix_appli=87"));
		assertEquals(6, shadowOf(appli.getSystemService(NotificationManager.class))
				.getNotificationChannels().size());
		// The update check runs on its own thread; joining it first makes its request visible
		// here.
		SiteLocal.attendreMisesAJour();
		assertTrue(site.chemins().contains("/space-wars-version.json"));
	}

	@Test
	public void lanceLAdresseQueLIntentionPorte() {
		shadowOf(appli).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		lancer(appli, Uri.parse("https://galaxie.example/parties/7"));
		assertEquals("https://galaxie.example/parties/7", pageOuverte(appli).getDataString());
	}

	@Test
	public void laPermissionEstDemandeeUneFoisPuisLeJeuSOuvre() {
		Lanceur lanceur = lancer(appli, null);
		ShadowActivity.PermissionsRequest demande =
				shadowOf(lanceur).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, demande.requestedPermissions[0]);
		// While the permission request is pending, the game is not opened.
		assertNull(pageOuverte(appli));
		// Refusée : le jeu s'ouvre quand même.
		lanceur.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("https://galaxie.example/", pageOuverte(appli).getDataString());

		// A second launch does not ask again, even after a refusal.
		Lanceur suivant = lancer(appli, null);
		assertNull(shadowOf(suivant).getLastRequestedPermission());
		assertEquals("https://galaxie.example/", pageOuverte(appli).getDataString());
	}

	@Test
	public void enTrustedWebActivityNiPermissionNiCanaux() {
		ComponentName navigateur = new ComponentName("org.navigateur", "org.navigateur.Page");
		ComponentName onglets = new ComponentName("org.navigateur", "org.navigateur.Onglets");
		IntentFilter page = new IntentFilter(Intent.ACTION_VIEW);
		page.addCategory(Intent.CATEGORY_DEFAULT);
		page.addDataScheme("https");
		IntentFilter service =
				new IntentFilter("android.support.customtabs.action.CustomTabsService");
		service.addCategory("androidx.browser.trusted.category.TrustedWebActivities");
		// Registers a browser that handles https pages and offers a Custom Tabs service in the
		// Trusted Web Activity category. With that browser present, Lanceur neither asks for the
		// permission nor creates channels, and the page goes to that browser's package.
		shadowOf(appli.getPackageManager()).addActivityIfNotPresent(navigateur);
		shadowOf(appli.getPackageManager()).addIntentFilterForActivity(navigateur, page);
		shadowOf(appli.getPackageManager()).addServiceIfNotPresent(onglets);
		shadowOf(appli.getPackageManager()).addIntentFilterForService(onglets, service);

		Lanceur lanceur = lancer(appli, null);
		assertNull(shadowOf(lanceur).getLastRequestedPermission());
		assertEquals("org.navigateur", pageOuverte(appli).getPackage());
		assertTrue(shadowOf(appli.getSystemService(NotificationManager.class))
				.getNotificationChannels().isEmpty());
	}
}
