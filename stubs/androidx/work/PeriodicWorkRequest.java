/*
 * Remplaçant de androidx.work (WorkManager), qu'aucun dépôt joignable ici ne sert :
 * seulement ce que src/main appelle.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Un travail exécuté dès sa planification, puis à chaque intervalle. */
public final class PeriodicWorkRequest extends WorkRequest {
	private PeriodicWorkRequest(Builder builder) {
		super(builder.classe, 0, builder.intervalle, builder.contraintes);
	}

	public static final class Builder {
		private final Class<? extends Worker> classe;
		private final long intervalle;
		private Constraints contraintes = new Constraints.Builder().build();

		public Builder(Class<? extends Worker> classe, long intervalle,
				TimeUnit unite) {
			this.classe = classe;
			// Any interval is kept here; the library raises intervals under 15 minutes to 15
			// minutes.
			this.intervalle = unite.toMillis(intervalle);
		}

		public Builder setConstraints(Constraints contraintes) {
			this.contraintes = contraintes;
			return this;
		}

		public PeriodicWorkRequest build() {
			return new PeriodicWorkRequest(this);
		}
	}
}
