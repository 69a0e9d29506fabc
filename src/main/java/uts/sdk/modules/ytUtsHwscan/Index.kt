/*
 * Exposes the plugin's scan, multi-code scan, custom scan, code generation and file deletion entry
 * points, each passing its options on to the one ScanUtils instance held in scanUtilsTool. The
 * ByJs variants take the JSON-object option types, copy their fields into the typed option classes
 * and wrap each callback in a lambda, so calls in either style reach the same instance.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray

/**
 * Created once when the file loads; every entry point below shares this instance, so any state it
 * keeps is common to all calls.
 */
val scanUtilsTool = ScanUtils.getInstance()

/**
* 调用扫描
*/
fun scanAction(option: ScanApiOptions) {
  scanUtilsTool.scanAction(option)
}

/**
* 生成码
*/
fun generatingCode(option: GeneratingCodeOptions) {
  scanUtilsTool.generatingCodeAction(option)
}

/**
* 删除文件
*/
fun deletePathFile(option: DeleteFileParams) {
  scanUtilsTool.deletePathFileAction(option)
}

/**
* 多码扫描
*/
fun multiCodeScann(options: MulitiCodeOptions) {
  scanUtilsTool.multiCodeScann(options)

}

/**
* 自定义扫描
*/
fun customScan(options: CustomScanOptions) {
  scanUtilsTool.customizedScan(options)
}

/**
* 调用扫描
*/
fun scanActionByJs(option: ScanApiOptionsJSONObject) {
  // Each callback is re-wrapped with a safe call, so an absent success, fail or complete callback
  // is simply not invoked.
  scanAction(ScanApiOptions(
    params = option.params,
    success = {
      res: ScanResult ->
      option.success?.invoke(res)
    },
    fail = {
      res: MyApiFail ->
      option.fail?.invoke(res)
    },
    complete = {
      res: Any ->
      option.complete?.invoke(res)
    }
  )
  )
}

/**
* 生成码
*/
fun generatingCodeByJs(option: GeneratingCodeOptionsJSONObject) {
  generatingCode(GeneratingCodeOptions(
    params = option.params,
    success = {
      res: GeneratingResult ->
      option.success?.invoke(res)
    }
  )
  )
}

/**
* 删除文件
*/
fun deletePathFileByJs(option: DeleteFileParamsJSONObject) {
  // resultBackcall is invoked directly rather than through a safe call like the other callbacks.
  deletePathFile(DeleteFileParams(
    path = option.path,
    resultBackcall = {
      res: Boolean ->
      option.resultBackcall.invoke(res)
    }
  ))
}

/**
* 多码扫描
*/
fun multiCodeScannByJs(options: MulitiCodeOptionsJSONObject) {
  // Fields are copied one to one; only scanResultHandler is wrapped, receiving the array of
  // decoded strings.
  multiCodeScann(MulitiCodeOptions(
    album = options.album,
    scanTypes = options.scanTypes,
    scanTitle = options.scanTitle,
    mulitiCodeMes = options.mulitiCodeMes,
    isSound = options.isSound,
    isSelectOne = options.isSelectOne,
    scanResultHandler = {
      res: UTSArray<String> ->
      options.scanResultHandler?.invoke(res)
    }
  ))
}

/**
* 自定义扫描
*/
fun customScanByJs(options: CustomScanOptionsJSONObject) {
  customScan(CustomScanOptions(
    album = options.album,
    scanTypes = options.scanTypes,
    scanTitle = options.scanTitle,
    isSound = options.isSound,
    showLightBtn = options.showLightBtn,
    scanContinue = options.scanContinue,
    scanInterval = options.scanInterval,
    scanResultHandler = {
      res: CustomScanResult ->
      options.scanResultHandler?.invoke(res)
    }
  ))
}
