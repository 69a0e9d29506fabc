package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray

/**
 * 插件对外的参数与结果类型
 */
open class ScanApiParams(
    open var album: Boolean? = null,
    open var scanTypes: UTSArray<String>? = null,
    open var savePictureFilePath: String? = null
)

open class ScanApiOptions(
    open var params: ScanApiParams? = null,
    open var success: ((res: ScanResult) -> Unit)? = null,
    open var fail: ((res: MyApiFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
)

open class ScanResult(open var result: String, open var formatValue: String, open var picturePath: String)

open class MyApiFail(open var errMsg: String = "")

open class GeneratingCodeParams(
    open var width: Number,
    open var height: Number,
    open var formatValue: String,
    open var codeContent: String,
    open var bimapColor: String? = null,
    open var bitMargin: Number? = null,
    open var backgroundColor: String? = null,
    open var logo: String? = null
)

open class GeneratingCodeOptions(
    open var params: GeneratingCodeParams,
    open var success: ((res: GeneratingResult) -> Unit)? = null
)

open class GeneratingResult(open var path: String)

open class DeleteFileParams(open var path: String, open var resultBackcall: (res: Boolean) -> Unit)

open class MulitiCodeOptions(
    open var album: Boolean? = null,
    open var scanTypes: UTSArray<String>? = null,
    open var scanTitle: String? = null,
    open var mulitiCodeMes: String? = null,
    open var isSound: Boolean? = null,
    open var isSelectOne: Boolean? = null,
    open var scanResultHandler: ((res: UTSArray<String>) -> Unit)? = null
)

open class CustomScanOptions(
    open var album: Boolean? = null,
    open var scanTypes: UTSArray<String>? = null,
    open var scanTitle: String? = null,
    open var isSound: Boolean? = null,
    open var showLightBtn: Boolean? = null,
    open var scanContinue: Boolean? = null,
    open var scanInterval: Number? = null,
    open var scanResultHandler: ((res: CustomScanResult) -> Unit)? = null
)

open class CustomScanResult(open var result: String?, open var formatValue: String?)

// 页面脚本传入的选项与上面的类型字段相同
typealias ScanApiOptionsJSONObject = ScanApiOptions
typealias GeneratingCodeOptionsJSONObject = GeneratingCodeOptions
typealias DeleteFileParamsJSONObject = DeleteFileParams
typealias MulitiCodeOptionsJSONObject = MulitiCodeOptions
typealias CustomScanOptionsJSONObject = CustomScanOptions
