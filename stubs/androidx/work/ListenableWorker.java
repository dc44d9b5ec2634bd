/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

import android.content.Context;

/** Un travail, créé par WorkManager avec le contexte de l'application. */
public abstract class ListenableWorker {
	private final Context contexte;

	public ListenableWorker(Context contexte, WorkerParameters parametres) {
		this.contexte = contexte.getApplicationContext();
	}

	public final Context getApplicationContext() {
		return contexte;
	}

	/** L'issue d'un travail. */
	public static final class Result {
		/**
		 * Only success exists here; the library also offers failure and retry.
		 */
		private static final Result SUCCES = new Result();

		private Result() {}

		public static Result success() {
			return SUCCES;
		}
	}
}
