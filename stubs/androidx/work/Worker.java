/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

import android.content.Context;

/** Un travail synchrone : WorkManager appelle doWork hors du fil principal. */
public abstract class Worker extends ListenableWorker {
	public Worker(Context contexte, WorkerParameters parametres) {
		super(contexte, parametres);
	}

	public abstract Result doWork();
}
