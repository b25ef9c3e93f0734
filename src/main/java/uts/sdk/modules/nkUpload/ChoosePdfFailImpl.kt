/*
 * Builds a choosePdf error from a code, filling subject and message from UniErrorSubject and
 * ChoosePdfErrors.
 */
package uts.sdk.modules.nkUpload

import io.dcloud.uniapp.UniError

class ChoosePdfFailImpl  constructor (errCode: Number) : UniError(), ChoosePdfFail {
    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        this.errMsg = ChoosePdfErrors.get(errCode) ?: ""
    }
}
