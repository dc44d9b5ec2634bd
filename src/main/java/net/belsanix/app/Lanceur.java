package net.belsanix.app;

import android.content.Intent;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

/**
 * Le premier écran de l'application. Avant de lancer l'application web, il
 * propose une mise à jour prête ou, à défaut, demande la permission des
 * notifications ; le lancement suit la réponse.
 */
public class Lanceur extends LauncherActivity {
	/**
	 * These request codes tell the installer's answer apart from the permission answer.
	 */
	private static final int INSTALLATION = 1;
	private static final int PERMISSION = 2;
	/** Mise à jour prête *et* permission à demander : la mise à jour d'abord. */
	private boolean installationDabord;
	private boolean permissionDabord;

	@Override
	protected void onCreate(Bundle etat) {
		// Hors Trusted Web Activity (onglet personnalisé ou navigateur).
		boolean notifiable = TwaProviderPicker.pickProvider(getPackageManager())
				.launchMode != TwaProviderPicker.LaunchMode.TRUSTED_WEB_ACTIVITY;
		// These are computed before super.onCreate, which checks shouldLaunchImmediately to decide
		// whether to start the web app at once.
		if (etat == null) {
			// Une seule demande à la fois : la mise à jour passe avant la permission.
			installationDabord = MisesAJour.aProposerAuLancement(this);
			permissionDabord = !installationDabord && notifiable
					&& Releve.permissionADemander(this);
		}
		super.onCreate(etat);
		if (notifiable) {
			Releve.marquerVueWeb();
			// Les canaux existent avant que le relevé n'y affiche quoi que ce soit.
			Canaux.creer(this);
			Releve.planifier(this);
			Releve.bientot(this);
		}
		if (installationDabord) {
			startActivityForResult(new Intent(this, Installation.class),
					INSTALLATION);
		} else if (permissionDabord) {
			requestPermissions(
					new String[] {"android.permission.POST_NOTIFICATIONS"},
					PERMISSION);
		}
		// This runs on every launch. It uses the application context so the background thread does
		// not hold this activity.
		MisesAJour.verifierEnFond(getApplicationContext());
	}

	@Override
	protected boolean shouldLaunchImmediately() {
		return !installationDabord && !permissionDabord;
	}

	@Override
	protected void onActivityResult(int requete, int resultat, Intent donnees) {
		super.onActivityResult(requete, resultat, donnees);
		// The app launches once, whatever the installer returned. The flag is cleared so a later
		// result does not launch it again.
		if (requete == INSTALLATION && installationDabord) {
			installationDabord = false;
			launchTwa();
		}
	}

	/** Autorisée ou refusée, on lance. */
	@Override
	public void onRequestPermissionsResult(int requete, String[] permissions,
			int[] resultats) {
		super.onRequestPermissionsResult(requete, permissions, resultats);
		if (requete == PERMISSION && permissionDabord) {
			permissionDabord = false;
			launchTwa();
		}
	}
}
