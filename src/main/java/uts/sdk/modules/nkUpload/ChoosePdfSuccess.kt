/*
 * Success result of choosePdf: the cached copy's absolute path, its display name, and its size in
 * bytes.
 */
package uts.sdk.modules.nkUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChoosePdfSuccess  constructor(
    @JsonNotNull var tempFilePath: String,
    @JsonNotNull var name: String,
    @JsonNotNull var size: Number
) : UTSObject() {}
