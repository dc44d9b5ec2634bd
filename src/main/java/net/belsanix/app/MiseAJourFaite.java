/*
 * Listens for the system broadcast sent after this package is replaced and ignores every other
 * action. It then posts an "up to date" notification through MisesAJour.notifier. Tapping it opens
 * Lanceur in a new task, which is required when starting an activity from a receiver.
 */
package net.belsanix.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Après l'installation d'une nouvelle version, prévient que l'application
 * est à jour.
 */
public class MiseAJourFaite extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"android.intent.action.MY_PACKAGE_REPLACED"
				.equals(intent.getAction()))
			return;
		Intent accueil = new Intent(context, Lanceur.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE;
		MisesAJour.notifier(context, "Space-Wars est à jour",
				"Version " + BuildConfig.VERSION_NAME
						+ " : toucher pour reprendre la partie.",
				PendingIntent.getActivity(context, 0, accueil, drapeaux));
	}
}
