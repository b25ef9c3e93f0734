package uts.sdk.modules.nkImgSmartCropper;

public final class R {
	private R() {
	}
}
