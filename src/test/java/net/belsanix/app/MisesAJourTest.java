/*
 * Covers self-update. MisesAJour reads a version file from the site, downloads a newer APK whose
 * SHA-256 matches into its folder and posts a notification. Lanceur then offers the ready APK once
 * before the game. Installation streams the APK into a PackageInstaller session and reacts to the
 * status intents that the session sends back. The last test covers the receiver that announces a
 * finished update; every test first grants the notification permission.
 */
package net.belsanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MisesAJourTest {
	/** Garde ce que l'application écrit dans la session de l'installeur. */
	@Implements(value = PackageInstaller.Session.class, minSdk = Build.VERSION_CODES.LOLLIPOP)
	public static class SessionGardee extends ShadowPackageInstaller.ShadowSession {
		static final ByteArrayOutputStream ECRIT = new ByteArrayOutputStream();

		@Implementation
		@Override
		protected OutputStream openWrite(String nom, long decalage, long longueur) {
			// Reset on each open, so ECRIT holds only the last write; being static, it also
			// outlives the test.
			ECRIT.reset();
			return ECRIT;
		}
	}

	@Rule
	public final SiteLocal site = new SiteLocal();
	private final Application appli = RuntimeEnvironment.getApplication();
	/**
	 * The bytes served as the APK: they are hashed for the announced digest and compared with what
	 * is saved and written.
	 */
	private final byte[] apk = "PK une version 88".getBytes();
	private ShadowNotificationManager notifications;

	@Before
	public void permission() {
		shadowOf(appli).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		notifications = shadowOf(appli.getSystemService(NotificationManager.class));
	}

	/** Le site annonce cette version, avec cette empreinte. */
	private void annoncer(int numero, String sha256) {
		// Both addresses use https, so SiteLocal sends them to the local server; the APK link on
		// jeu.example lands on /space-wars.apk.
		site.repondre("/space-wars-version.json", 200, "{\"versionCode\":" + numero
				+ ",\"versionName\":\"1.0." + numero + "\",\"sha256\":\"" + sha256
				+ "\",\"apk\":\"https://jeu.example/space-wars.apk\"}");
		site.repondre("/space-wars.apk", 200, apk);
	}

	private String empreinte() throws Exception {
		// Lowercase hexadecimal digest. The first test passes it uppercased and still expects the
		// download, so the comparison ignores case.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
	}

	private void verifier() {
		// The check runs on a thread named mises-a-jour; joining that thread makes its outcome
		// visible to the asserts.
		MisesAJour.verifierEnFond(appli);
		SiteLocal.attendreMisesAJour();
	}

	private static String classe(Intent intention) {
		return intention.getComponent().getClassName();
	}

	@Test
	public void uneVersionPlusRecenteEstTelechargeeEtAnnoncee() throws Exception {
		annoncer(88, empreinte().toUpperCase());
		LanceurTest.lancer(appli, null);
		SiteLocal.attendreMisesAJour();

		File prete = MisesAJour.prete(appli);
		assertEquals("space-wars-88.apk", prete.getName());
		assertArrayEquals(apk, Files.readAllBytes(prete.toPath()));
		Notification avis = notifications.getNotification(MisesAJour.NOTIFICATION);
		assertEquals("Mise à jour de Space-Wars prête",
				avis.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Installation.class.getName(),
				classe(shadowOf(avis.contentIntent).getSavedIntent()));
	}

	@Test
	public void uneEmpreinteFausseOuUneVersionAncienneNeGardentRien() throws Exception {
		// The first two hex digits are replaced to spoil the digest. Nothing may then be kept, not
		// even a partial file, and nothing is announced.
		annoncer(88, "00" + empreinte().substring(2));
		verifier();
		assertNull(MisesAJour.prete(appli));
		assertEquals(0, MisesAJour.dossier(appli).listFiles().length);
		assertEquals(0, notifications.size());

		// A leftover APK from an earlier version is deleted by a check whose announced version is
		// not newer.
		File ancien = new File(MisesAJour.dossier(appli), "space-wars-86.apk");
		Files.write(ancien.toPath(), apk);
		annoncer(87, empreinte());
		verifier();
		assertFalse(ancien.exists());
	}

	@Test
	public void laMiseAJourPreteEstProposeeUneFoisAvantLeJeu() throws Exception {
		annoncer(88, empreinte());
		verifier();

		Lanceur lanceur = LanceurTest.lancer(appli, null);
		ShadowActivity.IntentForResult installation =
				shadowOf(lanceur).getNextStartedActivityForResult();
		assertEquals(Installation.class.getName(), classe(installation.intent));
		assertNull(LanceurTest.pageOuverte(appli));
		shadowOf(lanceur).receiveResult(installation.intent, Activity.RESULT_OK, null);
		assertEquals("https://galaxie.example/", LanceurTest.pageOuverte(appli).getDataString());

		// The offer is made only once: the next launch goes straight to the game.
		LanceurTest.lancer(appli, null);
		assertEquals("https://galaxie.example/", LanceurTest.pageOuverte(appli).getDataString());
	}

	@Test
	@Config(shadows = SessionGardee.class)
	public void lInstallationEcritLApkEtSuitLeStatut() throws Exception {
		annoncer(88, empreinte());
		verifier();
		ActivityController<Installation> controleur =
				Robolectric.buildActivity(Installation.class).setup();
		Installation installation = controleur.get();
		assertArrayEquals(apk, SessionGardee.ECRIT.toByteArray());
		// La session validée renvoie son statut à la même activité, que singleTop garde.
		Intent statut = shadowOf(appli).getNextStartedActivity();
		assertEquals(Installation.class.getName(), classe(statut));
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, appli.getPackageManager()
				.getActivityInfo(statut.getComponent(), 0).launchMode);
		assertFalse(installation.isFinishing());

		Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// On pending user action, the confirmation intent passed in EXTRA_INTENT is started and
		// the activity stays open to receive the outcome.
		controleur.newIntent(new Intent(statut)
				.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
				.putExtra(Intent.EXTRA_INTENT, confirmation));
		assertEquals(confirmation.getAction(), shadowOf(appli).getNextStartedActivity().getAction());
		assertFalse(installation.isFinishing());

		// A failure ends the activity and shows the status message in a toast.
		controleur.newIntent(new Intent(statut)
				.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disque plein"));
		assertTrue(installation.isFinishing());
		assertEquals("Mise à jour non installée : disque plein", ShadowToast.getTextOfLatestToast());

		// Abort and success both end the activity without a toast: the toast count stays the same.
		for (int fin : new int[] {PackageInstaller.STATUS_FAILURE_ABORTED,
				PackageInstaller.STATUS_SUCCESS}) {
			// Cleared so that each status is shown to finish the activity on its own.
			shadowOf(installation).resetIsFinishing();
			int toasts = ShadowToast.shownToastCount();
			controleur.newIntent(new Intent(statut).putExtra(PackageInstaller.EXTRA_STATUS, fin));
			assertTrue(installation.isFinishing());
			assertEquals(toasts, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void sansApkPretLInstallationSeReferme() {
		Installation installation = Robolectric.buildActivity(Installation.class).setup().get();
		// Without a ready APK, no installer session is ever created.
		assertTrue(installation.isFinishing());
		assertTrue(appli.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
	}

	@Test
	public void apresLaMiseAJourLAppliLAnnonce() {
		appli.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// The broadcast is delivered on the main looper, which must run before the notifications
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification avis = notifications.getNotification(MisesAJour.NOTIFICATION);
		assertEquals("Space-Wars est à jour", avis.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(avis.extras.getString(Notification.EXTRA_TEXT).startsWith("Version 1.0.87"));
		assertEquals(Lanceur.class.getName(), classe(shadowOf(avis.contentIntent).getSavedIntent()));

		appli.getSystemService(NotificationManager.class).cancelAll();
		// Another package's replacement is ignored: called directly with ACTION_PACKAGE_REPLACED,
		// the receiver posts nothing.
		new MiseAJourFaite().onReceive(appli, new Intent(Intent.ACTION_PACKAGE_REPLACED));
		assertEquals(0, notifications.size());
	}
}
