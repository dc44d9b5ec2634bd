package net.belsanix.app;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Les canaux de notification de l'application, rangés en deux groupes :
 * la partie et l'application.
 */
final class Canaux {
	private Canaux() {}

	/** Le canal d'un type de notification venu du jeu. */
	static String pour(String type) {
		// The type must not be null, because a switch on a null string throws. Any type not listed
		// here falls to AUTRES.
		switch (type) {
			case "bouclier":
			case "attaque":
			case "coque":
			case "destruction":
			case "reflexe":
				return COMBATS;
			case "energie":
				return ENERGIE;
			case "ordres":
				return FILE;
			case "ordre":
				// Un par ordre exécuté : il a son propre canal.
				return ORDRE;
			default:
				return AUTRES;
		}
	}

	/**
	 * The system keeps a channel id once it is created. A renamed id leaves the old channel behind
	 * until it is deleted, as is done for "partie" below.
	 */
	static final String COMBATS = "combats";
	static final String ENERGIE = "energie";
	static final String FILE = "file";
	static final String ORDRE = "ordre";
	static final String AUTRES = "autres";
	/** Les nouvelles versions de l'application. */
	static final String MISES_A_JOUR = "mises-a-jour";

	/** Crée les groupes et les canaux (Android 8 et plus). */
	static void creer(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		NotificationManager manager =
				context.getSystemService(NotificationManager.class);
		// L'ancien canal « partie » est retiré.
		manager.deleteNotificationChannel("partie");
		// The groups are created before the channels that refer to them.
		manager.createNotificationChannelGroup(new NotificationChannelGroup(
				GROUPE_PARTIE, "Votre partie"));
		manager.createNotificationChannelGroup(new NotificationChannelGroup(
				GROUPE_APPLI, "Application"));

		canal(manager, COMBATS, "Combats",
				"Vaisseau attaqué, bouclier tombé, coque en danger,"
				+ " destruction, gestes de l'ordinateur de bord.",
				NotificationManager.IMPORTANCE_HIGH);
		canal(manager, ENERGIE, "Énergie pleine",
				"Le vaisseau a fait le plein d'énergie : prêt à repartir.",
				NotificationManager.IMPORTANCE_DEFAULT);
		canal(manager, FILE, "File d'ordres arrêtée ou terminée",
				"Un ordre programmé est devenu impossible, ou toute la file"
				+ " a été exécutée.",
				NotificationManager.IMPORTANCE_DEFAULT);
		canal(manager, ORDRE, "Chaque ordre exécuté",
				"Une notification à chaque action programmée accomplie par"
				+ " l'ordinateur de bord (regroupées entre deux relèves).",
				NotificationManager.IMPORTANCE_DEFAULT);
		canal(manager, AUTRES, "Autres nouvelles du jeu",
				"Ce qui n'entre dans aucune autre catégorie.",
				NotificationManager.IMPORTANCE_DEFAULT);
		canal(manager, MISES_A_JOUR, "Mises à jour de l'application",
				"Nouvelle version prête à installer, ou installée.",
				NotificationManager.IMPORTANCE_LOW);
	}

	/**
	 * Creating a channel that already exists only updates its name and description. The importance
	 * given here applies only at first creation, and after that the user controls it.
	 */
	private static void canal(NotificationManager manager, String id, String nom,
			String description, int importance) {
		NotificationChannel channel = new NotificationChannel(id, nom, importance);
		channel.setDescription(description);
		// Only the update channel goes in the application group. Every other id lands in the game
		// group.
		channel.setGroup(MISES_A_JOUR.equals(id) ? GROUPE_APPLI : GROUPE_PARTIE);
		manager.createNotificationChannel(channel);
	}

	/** Deux groupes, pour ne pas mélanger la partie et l'application. */
	private static final String GROUPE_PARTIE = "partie-groupe";
	private static final String GROUPE_APPLI = "application";
}
