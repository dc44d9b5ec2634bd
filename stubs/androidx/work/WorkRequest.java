/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

/** Une demande de travail : la classe à créer, quand et à quelles conditions. */
public abstract class WorkRequest {
	/**
	 * Has no id or tags, unlike the library's WorkRequest.
	 */
	final Class<? extends Worker> classe;
	/** En millisecondes ; intervalle 0 pour un travail unique. */
	final long delai;
	final long intervalle;
	final Constraints contraintes;

	WorkRequest(Class<? extends Worker> classe, long delai, long intervalle,
			Constraints contraintes) {
		this.classe = classe;
		this.delai = delai;
		this.intervalle = intervalle;
		this.contraintes = contraintes;
	}
}
