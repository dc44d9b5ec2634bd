/*
 * Remplaçant de com.google.androidbrowserhelper (Trusted Web Activity), qu'aucun dépôt
 * joignable ici ne sert : seulement ce que src/main appelle. L'application web s'ouvre
 * par une intention ACTION_VIEW vers le navigateur choisi.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/** Ouvre l'application web puis se referme. */
public class LauncherActivity extends Activity {
	/** La méta-donnée de l'activité qui porte l'adresse de lancement. */
	private static final String ADRESSE =
			"android.support.customtabs.trusted.DEFAULT_URL";

	@Override
	protected void onCreate(Bundle etat) {
		super.onCreate(etat);
		if (shouldLaunchImmediately())
			launchTwa();
	}

	/** Faux pour retarder le lancement jusqu'à un appel de launchTwa. */
	protected boolean shouldLaunchImmediately() {
		return true;
	}

	/** L'adresse de l'intention de départ, sinon celle du manifeste. */
	protected void launchTwa() {
		Uri adresse = getIntent().getData();
		if (adresse == null)
			adresse = Uri.parse(adresseDuManifeste());
		// Always sends a plain ACTION_VIEW to the picked package and then finishes; the library
		// opens a Trusted Web Activity over a Custom Tabs session where the browser supports one.
		Intent ouverture = new Intent(Intent.ACTION_VIEW, adresse)
				.setPackage(TwaProviderPicker.pickProvider(getPackageManager()).provider);
		startActivity(ouverture);
		finish();
	}

	private String adresseDuManifeste() {
		try {
			return getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA).metaData.getString(ADRESSE);
		} catch (PackageManager.NameNotFoundException erreur) {
			throw new IllegalStateException(erreur);
		}
	}
}
