package net.belsanix.app;

public final class R {
	private R() {}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131492864;
		public static int ic_launcher_avant = 2131492865;
	}

	public static final class drawable {
		private drawable() {}
		public static int ecran_lancement = 2131165271;
		public static int ic_notification = 2131165278;
	}

	public static final class color {
		private color() {}
		public static int fond = 2131034165;
	}

	public static final class xml {
		private xml() {}
		public static int filepaths = 2131755008;
	}

	public static final class string {
		private string() {}
		public static int app_name = 2131558428;
		public static int hote = 2131558441;
		public static int asset_statements = 2131558429;
	}

	public static final class style {
		private style() {}
		public static int Theme_Secours = 2131624202;
	}
}
