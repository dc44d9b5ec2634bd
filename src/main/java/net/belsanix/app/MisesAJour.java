/*
 * Checks the site for a newer version, downloads it and gets it ready to install. A background
 * thread reads a JSON descriptor with versionCode, sha256 and the optional apk and versionName
 * fields. It downloads the APK into a temporary file in a cache subfolder, checks the hash, and
 * renames the file to space-wars-<code>.apk. It then records the keys "prete" and "nom" in
 * SharedPreferences and posts a notification whose tap opens Installation. Lanceur and
 * Installation read that shared state through prete and aProposerAuLancement. The cache subfolder
 * and the preferences file share the name DOSSIER.
 */
package net.belsanix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Les mises à jour servies par le site : vérification en fond,
 * téléchargement contrôlé par son empreinte SHA-256, puis notification
 * quand une version est prête à installer.
 */
final class MisesAJour {
	private MisesAJour() {}

	/** Le descriptif de la dernière version publiée. */
	static final String ADRESSE = BuildConfig.SITE + "/space-wars-version.json";
	private static final String DOSSIER = "mises-a-jour";
	/**
	 * This one id is used for both the "ready" and the "up to date" notifications, so each
	 * replaces the other. Installation cancels it by this id.
	 */
	static final int NOTIFICATION = 1;

	/** Version prête, version déjà proposée et nom de la version prête. */
	static SharedPreferences reglages(Context context) {
		return context.getSharedPreferences(DOSSIER,
				Context.MODE_PRIVATE);
	}

	static File dossier(Context context) {
		return new File(context.getCacheDir(), DOSSIER);
	}

	/** L'APK téléchargé d'une version plus récente, s'il existe. */
	static File prete(Context context) {
		// The default of 0 means nothing is ready. For example, running code 87 with 88 stored
		// looks for space-wars-88.apk. Once 88 is installed, 88 is no longer above VERSION_CODE,
		// so the method returns null.
		int numero = reglages(context).getInt("prete", 0);
		if (numero <= BuildConfig.VERSION_CODE)
			return null;
		File apk = new File(dossier(context),
				"space-wars-" + numero + ".apk");
		return apk.isFile() ? apk : null;
	}

	static String nomPrete(Context context) {
		return reglages(context).getString("nom", "");
	}

	/** Vrai une seule fois par version prête. */
	static boolean aProposerAuLancement(Context context) {
		if (prete(context) == null)
			return false;
		SharedPreferences reglages = reglages(context);
		int numero = reglages.getInt("prete", 0);
		// "proposee" keeps the last version number that was offered. With prete 88 and proposee 0,
		// the method stores 88 and returns true. On the next launch the two are equal, so it
		// returns false.
		if (reglages.getInt("proposee", 0) == numero)
			return false;
		reglages.edit().putInt("proposee", numero).apply();
		return true;
	}

	/** Vérifie sur un fil à part ; les erreurs sont ignorées. */
	static void verifierEnFond(final Context context) {
		new Thread(() -> {
			try {
				verifier(context);
			} catch (Exception ignore) {
				// Réseau indisponible, site en panne : la partie n'en souffre pas.
			}
		}, "mises-a-jour").start();
	}

	private static void verifier(Context context) throws Exception {
		// lire throws on any HTTP status other than 200. That exception, like a missing
		// versionCode, ends the check silently inside verifierEnFond.
		String texte = new String(lire(ADRESSE), "UTF-8");
		JSONObject version = new JSONObject(texte);
		int numero = version.getInt("versionCode");
		File repertoire = dossier(context);
		// The whole folder is emptied, including old APKs and any partial download.
		if (numero <= BuildConfig.VERSION_CODE) {
			// À jour : on efface les anciens téléchargements.
			vider(repertoire, null);
			return;
		}
		// The expected hash is lowercased to match the lowercase hex that sha256 produces.
		String sha256 = version.getString("sha256").toLowerCase();
		File apk = new File(repertoire, "space-wars-" + numero + ".apk");
		// An APK already on disk with the right hash is kept. Even then, the code below rewrites
		// the preferences and posts the notification again on every check.
		if (!apk.isFile() || !sha256.equals(sha256(apk))) {
			repertoire.mkdirs();
			// With garder set to null, every entry is deleted, including an earlier APK. After a
			// failed download, prete therefore finds no file and returns null.
			vider(repertoire, null);
			File temporaire = new File(repertoire, "telechargement.part");
			// When the descriptor has no "apk" field, the file is fetched from the site's default
			// path.
			telecharger(version.optString("apk",
					BuildConfig.SITE + "/space-wars.apk"), temporaire);
			if (!sha256.equals(sha256(temporaire))) {
				temporaire.delete();
				return;
			}
			if (!temporaire.renameTo(apk)) {
				// Renommage impossible : on abandonne.
				return;
			}
		}
		// The version number is recorded only once the verified file is in place under its final
		// name.
		reglages(context).edit().putInt("prete", numero)
				.putString("nom", version.optString("versionName", ""))
				.apply();
		Intent ouvrir = new Intent(context, Installation.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE;
		notifier(context, "Mise à jour de Space-Wars prête",
				"Version " + version.optString("versionName", "")
						+ " : toucher pour l'installer.",
				PendingIntent.getActivity(context, 0, ouvrir, drapeaux));
	}

	/** Le bandeau « mise à jour » : un canal à soi, peu bruyant (IMPORTANCE_LOW). */
	static void notifier(Context context, String titre, String texte,
			PendingIntent intention) {
		// From Android 13, posting needs the runtime notification permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& context.checkSelfPermission(
						"android.permission.POST_NOTIFICATIONS")
						!= PackageManager.PERMISSION_GRANTED) {
			// Sans la permission, pas de notification.
			return;
		}
		NotificationManager manager =
				context.getSystemService(NotificationManager.class);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating the channels here makes sure the update channel exists even when this is
			// called from the receiver, before Lanceur has run.
			Canaux.creer(context);
			builder = new Notification.Builder(context,
					Canaux.MISES_A_JOUR);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(titre).setContentText(texte)
				.setContentIntent(intention).setAutoCancel(true);
		manager.notify(NOTIFICATION, builder.build());
	}

	/** Efface le contenu du dossier, sauf le fichier à garder. */
	private static void vider(File dossier, File garder) {
		// listFiles returns null when the folder is missing or cannot be read. Only direct entries
		// are deleted.
		File[] contenu = dossier.listFiles();
		if (contenu == null)
			return;
		for (File fichier : contenu) {
			if (fichier.equals(garder))
				continue;
			fichier.delete();
		}
	}

	private static HttpURLConnection ouvrir(String adresse)
			throws Exception {
		HttpURLConnection reponse =
				(HttpURLConnection) new URL(adresse).openConnection();
		// The connection is given 15 s to connect and 30 s for each read.
		reponse.setConnectTimeout(15000);
		reponse.setReadTimeout(30000);
		reponse.setUseCaches(false);
		// getResponseCode sends the request.
		if (reponse.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("HTTP " + reponse.getResponseCode());
		return reponse;
	}

	private static byte[] lire(String adresse) throws Exception {
		try (InputStream flux = ouvrir(adresse).getInputStream()) {
			ByteArrayOutputStream sortie = new ByteArrayOutputStream();
			copier(flux, sortie);
			return sortie.toByteArray();
		}
	}

	private static void telecharger(String adresse, File cible)
			throws Exception {
		try (InputStream flux = ouvrir(adresse).getInputStream();
				OutputStream sortie = new FileOutputStream(cible)) {
			copier(flux, sortie);
		}
	}

	static void copier(InputStream entree, OutputStream sortie)
			throws Exception {
		byte[] tampon = new byte[65536];
		int lu;
		// The loop ends when read returns -1 at end of stream. Installation reuses this method to
		// fill the install session.
		while ((lu = entree.read(tampon)) > 0) {
			sortie.write(tampon, 0, lu);
		}
	}

	/** L'empreinte SHA-256 du fichier, en hexadécimal. */
	private static String sha256(File fichier) throws Exception {
		// The file is hashed in 64 KiB chunks, so it is never fully loaded into memory.
		MessageDigest condense = MessageDigest.getInstance("SHA-256");
		try (InputStream flux = new FileInputStream(fichier)) {
			byte[] tampon = new byte[65536];
			int lu;
			while ((lu = flux.read(tampon)) > 0) {
				condense.update(tampon, 0, lu);
			}
		}
		StringBuilder hexa = new StringBuilder();
		for (byte octet : condense.digest()) {
			// %02x turns each byte into two lowercase hex digits, so -16 becomes "f0" and 5
			// becomes "05". The 32 digest bytes give 64 characters.
			hexa.append(String.format("%02x", octet));
		}
		return hexa.toString();
	}
}
