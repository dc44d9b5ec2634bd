/*
 * Checks the notification setup that Canaux.creer installs and the channel id Canaux.pour returns
 * for each game notification type. The first test runs in a fresh Robolectric application, so
 * every group and channel it sees was made by creer, except the one it creates first to show that
 * creer removes it.
 */
package net.belsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CanauxTest {
	@Test
	public void creeDeuxGroupesSixCanauxEtRetireLAncien() {
		Context appli = RuntimeEnvironment.getApplication();
		NotificationManager manager = appli.getSystemService(NotificationManager.class);
		// Created before creer so that its deletion can be observed.
		manager.createNotificationChannel(new NotificationChannel("partie", "Partie",
				NotificationManager.IMPORTANCE_DEFAULT));
		Canaux.creer(appli);

		ShadowNotificationManager ombre = shadowOf(manager);
		assertTrue(ombre.isChannelDeleted("partie"));
		assertEquals(2, manager.getNotificationChannelGroups().size());
		Map<String, String> groupes = new HashMap<>();
		Map<String, Integer> importances = new HashMap<>();
		for (NotificationChannel canal : manager.getNotificationChannels()) {
			groupes.put(canal.getId(), canal.getGroup());
			importances.put(canal.getId(), canal.getImportance());
		}
		// Comparing whole maps also proves there are exactly these six channels and no leftover
		// one.
		assertEquals(Map.of("combats", NotificationManager.IMPORTANCE_HIGH,
				"energie", NotificationManager.IMPORTANCE_DEFAULT,
				"file", NotificationManager.IMPORTANCE_DEFAULT,
				"ordre", NotificationManager.IMPORTANCE_DEFAULT,
				"autres", NotificationManager.IMPORTANCE_DEFAULT,
				"mises-a-jour", NotificationManager.IMPORTANCE_LOW), importances);
		assertEquals("application", groupes.get("mises-a-jour"));
		assertEquals("partie-groupe", groupes.get("combats"));
	}

	@Test
	public void chaqueTypeDeJeuASonCanal() {
		for (String type : new String[] {"bouclier", "attaque", "coque", "destruction", "reflexe"})
			assertEquals(Canaux.COMBATS, Canaux.pour(type));
		assertEquals(Canaux.ENERGIE, Canaux.pour("energie"));
		// The plural type goes to FILE, while the singular goes to ORDRE.
		assertEquals(Canaux.FILE, Canaux.pour("ordres"));
		assertEquals(Canaux.ORDRE, Canaux.pour("ordre"));
		// An empty type falls back to the catch-all channel.
		assertEquals(Canaux.AUTRES, Canaux.pour(""));
	}
}
