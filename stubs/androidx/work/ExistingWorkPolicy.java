/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

/** REPLACE : le travail en attente sous ce nom est annulé au profit du nouveau. */
public enum ExistingWorkPolicy {
	/**
	 * Only REPLACE; the library has more.
	 */
	REPLACE
}
