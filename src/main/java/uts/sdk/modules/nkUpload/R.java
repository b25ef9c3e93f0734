package uts.sdk.modules.nkUpload;

public final class R {
	private R() {
	}
}
