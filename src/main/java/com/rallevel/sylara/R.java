package com.rallevel.sylara;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int icon = 2131231011;

		private drawable() {
		}
	}

	public static final class string {
		public static int app_name = 2131820572;

		private string() {
		}
	}

	public static final class style {
		public static int DCloudActivityTheme = 2131886364;
		public static int DCloudTranslucentTheme = 2131886367;

		private style() {
		}
	}
}
