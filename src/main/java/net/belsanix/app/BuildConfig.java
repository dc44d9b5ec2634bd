package net.belsanix.app;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "net.belsanix.app";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 87;
	public static final String VERSION_NAME = "1.0.87";
	public static final String SITE = "https://jeu.example";
	public static final String ADRESSE_VERSION = "https://jeu.example/space-wars-version.json";
}
