/*
 * Typed callbacks for choosePdf; complete runs after success or fail and receives the same object.
 */
package uts.sdk.modules.nkUpload

import io.dcloud.uts.UTSObject

open class ChoosePdfOptions  constructor(
    var success: ((res: ChoosePdfSuccess) -> Unit)? = null,
    var fail: ((res: ChoosePdfFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {}
