/*
 * Tests Releve, which pairs the device with the site using the browser session cookie, stores the
 * returned token and then polls for notifications to show. Work is scheduled through the
 * WorkManager stub and run by SiteLocal.travaux, which advances the clock and runs due tasks.
 * Every test starts with the site answering pairing with token J1 and answering the poll with two
 * notifications.
 */
package net.belsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReleveTest {
	@Rule
	public final SiteLocal site = new SiteLocal();
	private final Application appli = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager notifications;

	@Before
	public void site() {
		notifications = shadowOf(appli.getSystemService(NotificationManager.class));
		site.repondre("/api/appli/appairer", 200, "{\"jeton\":\"J1\"}");
		// The first notification has a relative url and the second an absolute one on another
		// host, so both ways of resolving links are tested.
		site.repondre("/api/appli/releve", 200, "{\"notifications\":["
				+ "{\"type\":\"attaque\",\"titre\":\"Attaque\",\"texte\":\"Bouclier à 10 %\","
				+ "\"tag\":\"a1\",\"url\":\"/parties/7\"},"
				+ "{\"type\":\"energie\",\"titre\":\"Plein\",\"texte\":\"Prêt\","
				+ "\"tag\":\"e1\",\"url\":\"https://jeu.example/carte\"}]}");
	}

	private List<SiteLocal.Requete> requetes(String chemin) {
		return site.requetes.stream().filter(r -> r.chemin().equals(chemin)).toList();
	}

	private void verifierNotification(String tag, String canal, String titre, String adresse) {
		// Looked up by tag, with id 0.
		Notification notification = notifications.getNotification(tag, 0);
		assertEquals(canal, notification.getChannelId());
		assertEquals(titre, notification.extras.getString(Notification.EXTRA_TITLE));
		Intent ouverture = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Lanceur.class.getName(), ouverture.getComponent().getClassName());
		assertEquals(adresse, ouverture.getDataString());
	}

	@Test
	public void unLancementMontreLesNotificationsDuSite() throws Exception {
		CookieManager.getInstance().setCookie("https://galaxie.example/", "session=abc");
		shadowOf(appli).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		LanceurTest.lancer(appli, null);
		// Launching schedules the polling work; Duration.ZERO runs whatever is due at once.
		SiteLocal.travaux(Duration.ZERO);

		SiteLocal.Requete appairage = requetes("/api/appli/appairer").get(0);
		assertEquals("POST", appairage.methode());
		assertTrue(appairage.entetes().getFirst("Cookie").contains("session=abc"));
		// Pairing sends the session cookie, a marker header and a JSON body with the app version
		// and the installation and modele fields.
		assertEquals("1", appairage.entetes().getFirst("X-BelsaNix-Appli"));
		JSONObject corps = new JSONObject(appairage.corps());
		assertEquals("1.0.87", corps.getString("version_app"));
		assertTrue(corps.has("installation") && corps.has("modele"));
		// Polls identify the device with the stored token in X-Appareil.
		assertEquals("J1", requetes("/api/appli/releve").get(0).entetes().getFirst("X-Appareil"));

		// The relative url is resolved against the game's default address, and the absolute one is
		// kept as it is.
		verifierNotification("a1", Canaux.COMBATS, "Attaque", "https://galaxie.example/parties/7");
		verifierNotification("e1", Canaux.ENERGIE, "Plein", "https://jeu.example/carte");
	}

	@Test
	public void leJetonServiJusquAUn401() {
		CookieManager.getInstance().setCookie("https://galaxie.example/", "session=abc");
		Releve.planifier(appli);
		SiteLocal.travaux(Duration.ZERO);
		// Le relevé rapide, cinq secondes plus tard, reprend le jeton sans appairage.
		Releve.bientot(appli);
		SiteLocal.travaux(Duration.ofSeconds(5));
		assertEquals(1, requetes("/api/appli/appairer").size());
		assertEquals(2, requetes("/api/appli/releve").size());
		// The token is stored in the reglages preferences under jeton.
		assertEquals("J1", Releve.reglages(appli).getString("jeton", null));

		// A 401 on the poll removes the stored token.
		site.repondre("/api/appli/releve", 401, "");
		Releve.bientot(appli);
		SiteLocal.travaux(Duration.ofSeconds(5));
		assertNull(Releve.reglages(appli).getString("jeton", null));
	}

	@Test
	public void sansCookieRienNestDemandeSansPermissionRienNestMontre() {
		Releve.planifier(appli);
		SiteLocal.travaux(Duration.ZERO);
		// Without a session cookie, no request reaches the site at all, not even pairing.
		assertTrue(site.requetes.isEmpty());

		CookieManager.getInstance().setCookie("https://galaxie.example/", "session=abc");
		Releve.bientot(appli);
		SiteLocal.travaux(Duration.ofSeconds(5));
		// With a cookie but no permission, the poll still runs, yet nothing is shown.
		assertEquals(1, requetes("/api/appli/releve").size());
		assertEquals(0, notifications.size());
	}
}
