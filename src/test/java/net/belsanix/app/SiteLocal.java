/*
 * JUnit rule that plays the site during tests. An HTTP server on a free loopback port records
 * every request and answers from a per-path table. A URL stream handler sends every https URL to
 * that server with its path and query, so the host is ignored. The class also provides the waits
 * that tests need for work on other threads: joining the update-check thread, and running due
 * WorkManager tasks after the clock moves.
 */
package net.belsanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Le site (https://galaxie.example, https://jeu.example) joué par un serveur sur
 * 127.0.0.1 : chaque adresse https y est envoyée, même chemin et même requête.
 */
final class SiteLocal extends ExternalResource {
	/** Une requête reçue. */
	record Requete(String methode, String chemin, Headers entetes, String corps) {}

	private record Reponse(int statut, byte[] corps) {}

	/**
	 * Concurrent collections: server threads add requests and read responses while the test thread
	 * reads and changes them.
	 */
	final List<Requete> requetes = new CopyOnWriteArrayList<>();
	private final Map<String, Reponse> reponses = new ConcurrentHashMap<>();
	private HttpServer serveur;

	/** Le chemin répond ainsi ; tout autre chemin répond 404. */
	void repondre(String chemin, int statut, byte[] corps) {
		reponses.put(chemin, new Reponse(statut, corps));
	}

	void repondre(String chemin, int statut, String corps) {
		repondre(chemin, statut, corps.getBytes(StandardCharsets.UTF_8));
	}

	List<String> chemins() {
		return requetes.stream().map(Requete::chemin).toList();
	}

	@Override
	protected void before() throws IOException {
		// Port 0 picks a free port; backlog 0 keeps the system default.
		serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serveur.createContext("/", echange -> {
			requetes.add(new Requete(echange.getRequestMethod(),
					echange.getRequestURI().getPath(), echange.getRequestHeaders(),
					new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// Keyed by path only, so the query is ignored.
			Reponse reponse = reponses.getOrDefault(echange.getRequestURI().getPath(),
					new Reponse(404, new byte[0]));
			// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
			// unknown length.
			echange.sendResponseHeaders(reponse.statut(),
					reponse.corps().length == 0 ? -1 : reponse.corps().length);
			try (OutputStream sortie = echange.getResponseBody()) {
				sortie.write(reponse.corps());
			}
		});
		serveur.start();
		// Read at each connection, so the handler installed once per JVM reaches the current
		// test's server.
		System.setProperty("site.local", "http://127.0.0.1:" + serveur.getAddress().getPort());
		rediriger();
	}

	@Override
	protected void after() {
		// Waits for a check still running, so that it does not hit a stopped server.
		attendreMisesAJour();
		serveur.stop(0);
	}

	/** Une fois par JVM : le gestionnaire lit le port du serveur en cours. */
	private static synchronized void rediriger() {
		try {
			// Returning null for other protocols keeps the default handler, so the http URL built
			// below is not redirected again.
			URL.setURLStreamHandlerFactory(protocole -> !"https".equals(protocole) ? null
					: new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL adresse) throws IOException {
							return new URL(System.getProperty("site.local") + adresse.getFile())
									.openConnection();
						}
					});
		} catch (Error dejaPose) {
			// Déjà posé par une classe de test précédente.
		}
	}

	/** Attend la fin des vérifications de mise à jour en cours. */
	static void attendreMisesAJour() {
		for (Thread fil : Thread.getAllStackTraces().keySet()) {
			if ("mises-a-jour".equals(fil.getName())) {
				try {
					// A join that times out does not fail the test.
					fil.join(20_000);
				} catch (InterruptedException erreur) {
					throw new AssertionError(erreur);
				}
			}
		}
	}

	/** Avance l'horloge de la durée donnée et exécute les travaux de WorkManager dus. */
	static void travaux(Duration duree) {
		// The stub posts work with delays on its thread named WorkManager. The clock must move
		// first for that work to be due, and idle runs only what is due.
		ShadowSystemClock.advanceBy(duree);
		for (Looper fil : ShadowLooper.getAllLoopers()) {
			if ("WorkManager".equals(fil.getThread().getName()))
				shadowOf(fil).idle();
		}
	}
}
