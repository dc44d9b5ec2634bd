/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Un travail exécuté une fois, après son délai. */
public final class OneTimeWorkRequest extends WorkRequest {
	private OneTimeWorkRequest(Builder builder) {
		super(builder.classe, builder.delai, 0, builder.contraintes);
	}

	public static final class Builder {
		private final Class<? extends Worker> classe;
		private long delai;
		private Constraints contraintes = new Constraints.Builder().build();

		/**
		 * Takes only Worker subclasses, where the library accepts any ListenableWorker.
		 */
		public Builder(Class<? extends Worker> classe) {
			this.classe = classe;
		}

		public Builder setInitialDelay(long duree, TimeUnit unite) {
			delai = unite.toMillis(duree);
			return this;
		}

		public Builder setConstraints(Constraints contraintes) {
			this.contraintes = contraintes;
			return this;
		}

		public OneTimeWorkRequest build() {
			return new OneTimeWorkRequest(this);
		}
	}
}
