/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

/** Le réseau qu'un travail demande. */
public enum NetworkType {
	/**
	 * Only CONNECTED; the library has more.
	 */
	CONNECTED
}
