/*
 * JSON-object form of choosePdf options with untyped callbacks; choosePdfByJs wraps each one into
 * the typed lambdas of ChoosePdfOptions.
 */
package uts.sdk.modules.nkUpload

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * ChoosePdfOptions的 UTSJSONObject 实现
 */
@Suppress("invalid_override_of_final_member", "MUST_BE_INITIALIZED_OR_FINAL_OR_ABSTRACT", "MUST_BE_INITIALIZED_OR_BE_ABSTRACT")
open class ChoosePdfOptionsJSONObject() : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
