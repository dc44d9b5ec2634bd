/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

/** KEEP : un travail périodique déjà planifié sous ce nom est laissé tel quel. */
public enum ExistingPeriodicWorkPolicy {
	/**
	 * Only KEEP; the library has more.
	 */
	KEEP
}
