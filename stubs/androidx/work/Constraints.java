/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

/** Les conditions d'exécution d'un travail. */
public final class Constraints {
	/** null : aucun réseau demandé. */
	final NetworkType reseau;

	private Constraints(NetworkType reseau) {
		this.reseau = reseau;
	}

	public static final class Builder {
		private NetworkType reseau;

		public Builder setRequiredNetworkType(NetworkType reseau) {
			this.reseau = reseau;
			return this;
		}

		/**
		 * Keeps only the network type, unlike the library.
		 */
		public Constraints build() {
			return new Constraints(reseau);
		}
	}
}
