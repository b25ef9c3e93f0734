/*
 * Function types for the cropper's start call and its key lookup.
 */
package uts.sdk.modules.nkImgSmartCropper

import io.dcloud.uts.UTSPromise

typealias StartCropper = (options: croOptions) -> Unit

typealias GetCropperWithkey = (path: String, key: String) -> UTSPromise<String>
