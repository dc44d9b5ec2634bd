/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

/** Les paramètres qu'un travail reçoit à sa création. */
public final class WorkerParameters {
	/**
	 * Carries nothing, unlike the library.
	 */
	WorkerParameters() {}
}
