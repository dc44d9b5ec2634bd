/*
 * Remplaçant de com.google.androidbrowserhelper (Trusted Web Activity), qu'aucun dépôt
 * joignable ici ne sert : seulement ce que src/main appelle.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/** Choisit, parmi les navigateurs installés, celui qui ouvrira l'application web. */
public final class TwaProviderPicker {
	/** Le service qu'un navigateur à onglets personnalisés déclare. */
	private static final String ONGLETS =
			"android.support.customtabs.action.CustomTabsService";
	/** La catégorie de ce service chez un navigateur qui sait ouvrir une TWA. */
	private static final String TWA =
			"androidx.browser.trusted.category.TrustedWebActivities";

	private TwaProviderPicker() {}

	public enum LaunchMode {
		TRUSTED_WEB_ACTIVITY,
		CUSTOM_TAB,
		BROWSER
	}

	/** Le mode d'ouverture et le paquet du navigateur choisi (null : celui du système). */
	public static final class Action {
		public final LaunchMode launchMode;
		public final String provider;

		Action(LaunchMode launchMode, String provider) {
			this.launchMode = launchMode;
			this.provider = provider;
		}
	}

	/** Le premier navigateur qui sait ouvrir une TWA, sinon des onglets, sinon aucun. */
	public static Action pickProvider(PackageManager pm) {
		Action choix = new Action(LaunchMode.BROWSER, null);
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
		for (ResolveInfo navigateur : pm.queryIntentActivities(page, 0)) {
			String paquet = navigateur.activityInfo.packageName;
			Intent service = new Intent(ONGLETS).setPackage(paquet);
			if (pm.queryIntentServices(service, 0).isEmpty())
				continue;
			if (!pm.queryIntentServices(service.addCategory(TWA), 0).isEmpty())
				return new Action(LaunchMode.TRUSTED_WEB_ACTIVITY, paquet);
			if (choix.launchMode == LaunchMode.BROWSER)
				choix = new Action(LaunchMode.CUSTOM_TAB, paquet);
		}
		return choix;
	}
}
