/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle. Les travaux tournent sur un fil à eux, dans
 * ce processus ; rien n'est gardé d'un démarrage à l'autre.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Planifie les travaux, un seul par nom unique. */
public final class WorkManager {
	private static WorkManager instance;

	private final Context contexte;
	private final Handler fil;
	/** Le travail en attente ou périodique de chaque nom unique. */
	private final Map<String, Runnable> travaux = new HashMap<>();

	private WorkManager(Context contexte) {
		this.contexte = contexte;
		HandlerThread thread = new HandlerThread("WorkManager");
		thread.start();
		fil = new Handler(thread.getLooper());
	}

	/** Une instance par application. */
	public static synchronized WorkManager getInstance(Context context) {
		Context appli = context.getApplicationContext();
		// A different application context gets a new instance with its own thread, whereas the
		// library keeps one instance per process.
		if (instance == null || instance.contexte != appli)
			instance = new WorkManager(appli);
		return instance;
	}

	/** KEEP : un travail déjà planifié sous ce nom continue tel quel. */
	public synchronized void enqueueUniquePeriodicWork(String nom,
			ExistingPeriodicWorkPolicy politique, PeriodicWorkRequest demande) {
		if (!travaux.containsKey(nom))
			planifier(nom, demande);
	}

	/** REPLACE : le travail en attente sous ce nom est annulé. */
	public synchronized void enqueueUniqueWork(String nom,
			ExistingWorkPolicy politique, OneTimeWorkRequest demande) {
		Runnable ancien = travaux.remove(nom);
		if (ancien != null)
			fil.removeCallbacks(ancien);
		planifier(nom, demande);
	}

	private void planifier(String nom, WorkRequest demande) {
		Runnable tache = new Runnable() {
			@Override
			public void run() {
				synchronized (WorkManager.this) {
					if (demande.intervalle > 0)
						fil.postDelayed(this, demande.intervalle);
					else
						travaux.remove(nom, this);
				}
				executer(demande);
			}
		};
		travaux.put(nom, tache);
		fil.postDelayed(tache, demande.delai);
	}

	private void executer(WorkRequest demande) {
		// Sans réseau, ce passage est sauté.
		if (demande.contraintes.reseau == NetworkType.CONNECTED && !connecte())
			return;
		try {
			// Only reflective failures are caught here; the library also catches exceptions thrown
			// by doWork and marks the work failed.
			demande.classe.getConstructor(Context.class, WorkerParameters.class)
					.newInstance(contexte, new WorkerParameters()).doWork();
		} catch (ReflectiveOperationException erreur) {
			Log.e("WorkManager", "travail impossible à créer", erreur);
		}
	}

	private boolean connecte() {
		NetworkInfo reseau = contexte.getSystemService(ConnectivityManager.class)
				.getActiveNetworkInfo();
		return reseau != null && reseau.isConnected();
	}
}
