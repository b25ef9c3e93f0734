/*
 * Error type given to choosePdf fail callbacks, exposing a numeric errCode.
 */
package uts.sdk.modules.nkUpload

import io.dcloud.uniapp.IUniError

interface ChoosePdfFail : IUniError {
    override var errCode: Number;
}
