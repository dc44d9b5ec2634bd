/*
 * Installs the APK that MisesAJour has already downloaded and checked, using a PackageInstaller
 * session, and then closes and returns a result. onCreate streams the file into a new session and
 * commits it with a PendingIntent that points back at this activity, with the action RESULTAT. The
 * installer's status arrives as that intent, and onNewIntent handles it. It either shows the
 * system confirmation or ends through terminer, which always returns RESULT_OK so that Lanceur
 * launches the game whatever the outcome.
 */
package net.belsanix.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installe la mise à jour téléchargée par une session de l'installeur de
 * paquets, puis rend la main avec le résultat.
 */
public class Installation extends Activity {
	private static final String RESULTAT =
			"net.belsanix.app.RESULTAT_INSTALLATION";

	@Override
	protected void onCreate(Bundle etat) {
		super.onCreate(etat);
		// A non-null state means the activity is being recreated, and the install already started
		// on the first creation. Returning here avoids opening a second session.
		if (etat != null)
			return;
		// On retire la notification « mise à jour prête ».
		getSystemService(NotificationManager.class)
				.cancel(MisesAJour.NOTIFICATION);
		// prete returns null when no newer APK file is on disk. That happens, for example, after
		// the update has already been installed.
		File apk = MisesAJour.prete(this);
		if (apk == null) {
			// Plus de mise à jour prête : on referme.
			terminer(null);
			return;
		}
		try {
			PackageInstaller installeur =
					getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams parametres =
					new PackageInstaller.SessionParams(
							PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			parametres.setAppPackageName(getPackageName());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// Android 12 et plus : sans confirmation quand le système le permet.
				parametres.setRequireUserAction(
						PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
			}
			int id = installeur.createSession(parametres);
			// The session is closed by try-with-resources after commit.
			try (PackageInstaller.Session session = installeur.openSession(id)) {
				// The full file length is declared as the size. fsync flushes the written bytes
				// before the commit reads them.
				try (InputStream entree = new FileInputStream(apk);
						OutputStream sortie = session.openWrite(
								"space-wars.apk", 0, apk.length())) {
					MisesAJour.copier(entree, sortie);
					session.fsync(sortie);
				}
				Intent retour = new Intent(this, Installation.class)
						.setAction(RESULTAT);
				int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// L'installeur complète l'intention avec le statut.
					drapeaux |= PendingIntent.FLAG_MUTABLE;
				}
				Toast.makeText(this, "Mise à jour de Space-Wars en cours…",
						Toast.LENGTH_LONG).show();
				// The commit is asynchronous, so the activity stays open until the status intent
				// comes back.
				session.commit(PendingIntent.getActivity(this, 0, retour, drapeaux)
						.getIntentSender());
			}
		} catch (Exception erreur) {
			// Any failure to create, write or commit the session ends the activity and shows the
			// exception message.
			terminer("Mise à jour impossible : " + erreur.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!RESULTAT.equals(intent.getAction()))
			return;
		// A missing status counts as STATUS_FAILURE, which leads to the final error message.
		int statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE);
		// After the user answers the confirmation, the installer sends the final status to the
		// same intent sender. If no confirmation intent is attached, the code falls through to the
		// failure message.
		if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// Le système demande une confirmation : on affiche sa boîte.
			Intent demande = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (demande != null) {
				startActivity(demande);
				return;
			}
		}
		if (statut == PackageInstaller.STATUS_SUCCESS) {
			terminer(null);
			return;
		}
		// The install was cancelled, so the activity closes without a message.
		if (statut == PackageInstaller.STATUS_FAILURE_ABORTED) {
			terminer(null);
			return;
		}
		terminer("Mise à jour non installée : " +
				intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
	}

	private void terminer(String message) {
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}
}
