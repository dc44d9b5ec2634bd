package net.belsanix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relève les notifications en attente sur Space-Wars puis les affiche.
 *
 * L'appareil s'identifie par un jeton obtenu à l'appairage, demande ses
 * notifications, puis affiche les titres, textes et URLs reçus.
 */
public class Releve extends Worker {

    /** Origine du site, dont la WebView détient les cookies. */
    private static final String ORIGINE_WEB = "https://galaxie.example/";

    /** Le cookie que le serveur lit pour reconnaître une app déjà ouverte. */
    private static final String COOKIE_APPLI = "belsanix_appli";

    public Releve(Context contexte, WorkerParameters parametres) {
        super(contexte, parametres);
    }

    static SharedPreferences reglages(Context contexte) {
        return contexte.getSharedPreferences("releve", Context.MODE_PRIVATE);
    }

    private static Constraints reseau() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /** Planifie le relevé périodique (quinze minutes, soit le minimum d'Android). */
    static void planifier(Context contexte) {
        // KEEP means calling this on every launch does not restart the fifteen-minute period.
        WorkManager.getInstance(contexte).enqueueUniquePeriodicWork(
                "releve",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(Releve.class, 15, TimeUnit.MINUTES)
                        .setConstraints(reseau()).build());
    }

    /**
     * Programme un relevé unique dans cinq secondes, en remplaçant celui
     * éventuellement déjà en attente.
     */
    static void bientot(Context contexte) {
        // REPLACE means repeated calls push the delay back, so at most one quick relevé is
        // pending.
        WorkManager.getInstance(contexte).enqueueUniqueWork(
                "releve-bientot",
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(Releve.class)
                        .setInitialDelay(5, TimeUnit.SECONDS)
                        .setConstraints(reseau()).build());
    }

    /**
     * Pose dans le CookieManager le cookie « appli vue », valable un an.
     */
    static void marquerVueWeb() {
        try {
            // Max-Age is 365 × 86 400 = 31 536 000 seconds.
            CookieManager.getInstance().setCookie(ORIGINE_WEB,
                    COOKIE_APPLI + "=87; Max-Age=31536000; Path=/; Secure; SameSite=Lax");
            // flush writes the cookie to storage so it survives the process being killed.
            CookieManager.getInstance().flush();
        } catch (Exception ignore) {
            // marquage cosmétique : un échec est ignoré.
        }
    }

    /**
     * Indique si l'on doit demander la permission. On ne le fait qu'une fois :
     * la demande est mémorisée dans les réglages.
     */
    static boolean permissionADemander(Context contexte) {
        // Below API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (contexte.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return false;

        SharedPreferences reglages = reglages(contexte);
        if (reglages.getBoolean("permission_demandee", false)) return false;

        // The flag is saved before the caller asks. A dismissed or refused prompt is therefore
        // never shown again.
        reglages.edit().putBoolean("permission_demandee", true).apply();
        return true;
    }

    /** Aucune exception ne remonte à Android : le travail réussit toujours. */
    @Override
    public Result doWork() {
        // Returning success even on failure means WorkManager never retries with backoff. The next
        // periodic run serves as the retry.
        try {
            relever(getApplicationContext());
            return Result.success();
        } catch (Exception erreur) {
            // Un relevé manqué est seulement journalisé.
            Log.w("BelsaNix", "relève impossible", erreur);
            return Result.success();
        }
    }

    /**
     * Both the periodic work and the one-off work run this method. The class lock stops two runs
     * in this process from pairing or reading the token at the same time.
     */
    private static synchronized void relever(Context contexte) throws Exception {
        SharedPreferences reglages = reglages(contexte);
        String jeton = reglages.getString("jeton", null);

        // A stored token is reused on every run. It is only dropped when the server answers 401.
        if (jeton == null) {
            jeton = appairer(contexte);
            if (jeton == null) return;
            reglages.edit().putString("jeton", jeton).apply();
        }

        HttpURLConnection reponse = ouvrir("https://galaxie.example/api/appli/releve");
        reponse.setRequestProperty("X-Appareil", jeton);
        int statut = reponse.getResponseCode();
        // Hors 200, le corps n'est pas lu : la connexion est fermée tout de suite.
        if (statut != 200) reponse.disconnect();
        if (statut == 401) {
            // Jeton refusé : on l'oublie pour s'appairer à nouveau au prochain relevé.
            reglages.edit().remove("jeton").apply();
            return;
        }
        // Any other status leaves the token in place, and the next scheduled run tries again.
        if (statut != 200) return;

        JSONObject corps = new JSONObject(lire(reponse));
        JSONArray notifications = corps.optJSONArray("notifications");

        // If the notifications array is missing, the loop does nothing.
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            // A non-object entry or a url that cannot be parsed throws here. That ends the run and
            // skips the remaining entries.
            JSONObject n = notifications.getJSONObject(i);
            // Une URL relative est résolue par rapport à l'origine du site.
            String url = new URL(new URL(ORIGINE_WEB),
                    n.optString("url", "https://galaxie.example/parties")).toString();

            // Entries without a tag all share "belsanix", so each one replaces the previous
            // notification.
            afficher(contexte, Canaux.pour(n.optString("type", "")),
                    n.optString("titre", "Space-Wars"),
                    n.optString("texte", ""),
                    n.optString("tag", "belsanix"),
                    url);
        }
    }

    /**
     * Échange le cookie de session de la WebView contre un jeton dédié à l'appli.
     */
    private static String appairer(Context contexte) throws Exception {
        // CookieManager peut lever : sans cookie, pas d'appairage.
        String cookie;
        try {
            cookie = CookieManager.getInstance().getCookie(ORIGINE_WEB);
        } catch (Exception erreur) {
            return null;
        }
        if (cookie == null || cookie.isEmpty()) return null;

        SharedPreferences reglages = reglages(contexte);
        String installation = reglages.getString("installation", null);
        // Created once and reused on every later pairing of this installation.
        if (installation == null) {
            // Identifiant aléatoire propre à cette installation, jamais lié au matériel.
            installation = UUID.randomUUID().toString();
            reglages.edit().putString("installation", installation).apply();
        }

        HttpURLConnection connexion = ouvrir("https://galaxie.example/api/appli/appairer");
        connexion.setRequestMethod("POST");
        connexion.setDoOutput(true);
        // HttpURLConnection does not read the WebView's cookie store, so the session cookie is
        // copied over by hand.
        connexion.setRequestProperty("Cookie", cookie);
        connexion.setRequestProperty("X-BelsaNix-Appli", "1");
        connexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        JSONObject corps = new JSONObject()
                .put("installation", installation)
                .put("modele", Build.MANUFACTURER + " " + Build.MODEL)
                .put("version_app", "1.0.87");

        try (OutputStream flux = connexion.getOutputStream()) {
            flux.write(corps.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connexion.getResponseCode() != 200) {
            // Pas de jeton, donc aucun relevé cette fois-ci.
            Log.i("BelsaNix", "appairage : HTTP " + connexion.getResponseCode());
            connexion.disconnect();
            return null;
        }
        // A missing "jeton" field gives null, so nothing is stored and pairing is retried on the
        // next run.
        return new JSONObject(lire(connexion)).optString("jeton", null);
    }

    private static void afficher(Context contexte, String canal, String titre, String texte,
                                 String tag, String url) {
        // Sans la permission, rien n'est affiché.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && contexte.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);

        // Before API 26 there are no channels, so priority alone marks "combats" as urgent.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(contexte, canal)
                : new Notification.Builder(contexte).setPriority(
                Canaux.COMBATS.equals(canal)
                        ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);

        Intent ouverture = new Intent(Intent.ACTION_VIEW, Uri.parse(url), contexte, Lanceur.class)
                // Ouvre dans une nouvelle tâche, en vidant l'ancienne.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is the tag's hash, which keeps PendingIntents for different tags apart.
        // FLAG_IMMUTABLE is required from Android 12 on.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new Notification.BigTextStyle().bigText(texte))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(contexte, tag.hashCode(), ouverture,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The same tag with id 0 replaces the notification already shown under that tag.
        gestionnaire.notify(tag, 0, builder.build());
    }

    private static HttpURLConnection ouvrir(String url) throws Exception {
        HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds: 15 s to connect and 30 s to read.
        connexion.setConnectTimeout(15_000);
        connexion.setReadTimeout(30_000);
        // With caching off, every relevé reaches the server.
        connexion.setUseCaches(false);
        connexion.setRequestProperty("Accept", "application/json");
        connexion.setRequestProperty("User-Agent",
                "BelsaNixAndroid/1.0.87");
        return connexion;
    }

    private static String lire(HttpURLConnection connexion) throws Exception {
        // getInputStream throws for error statuses. It is only called here after a 200 has been
        // checked.
        try (InputStream flux = connexion.getInputStream()) {
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            MisesAJour.copier(flux, sortie);
            return sortie.toString("UTF-8");
        }
    }
}
