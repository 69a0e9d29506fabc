/*
 * Runs barcode work on Android through one shared ScanUtils: the HMS Scan Kit default scanner, two
 * scanner activities from the plugin library (multi-code and customised), code image generation,
 * and file deletion. Each scan method first stores its options on the instance and then asks for
 * the camera permission. It starts its activity only when every requested permission is granted,
 * and a denial calls nothing back. Results come back through the one activity-result callback that
 * getInstance registers. That callback picks a branch by request code (100, MULTIPROCESSOR_SCAN or
 * CUSTOM_SCAN) and reads the stored options to find the caller's handler, so a scan's options must
 * be set before its result arrives.
 */
package uts.sdk.modules.ytUtsHwscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.alibaba.fastjson.JSON
import com.android.UniPlugin_scan_hw.CustomizedActivity
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.android.UniPlugin_scan_hw.MulitiprocessorActivity
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.substring
import java.io.File

/**
 * The constructor is private, so the only instance comes from getInstance, which is also where the
 * result callback that every scan relies on gets registered.
 */
open class ScanUtils private constructor() {
    /**
     * Holds the options of the latest scanAction call; the request-code-100 branch of the result
     * callback reads its success handler, so a result arriving before any scanAction would hit an
     * uninitialised lateinit.
     */
    lateinit var myOption: ScanApiOptions;
    /**
     * When true, read-external-storage is requested alongside the camera permission.
     */
    var isAlbumPermission = false;
    var savePictureFilePath = "";
    /**
     * Caller-given code type names; they are converted to HMS type codes only when the permission
     * callback runs.
     */
    var scanTypes:UTSArray<String> = UTSArray<String>();

    /**
     * Starts the HMS Scan Kit default scanner; its decoded value is delivered later to
     * myOption.success by the callback from getInstance, not returned here.
     */
    fun scanAction(option: ScanApiOptions) {
        myOption = option;
        var permissionList = _uA(
            "android.permission.CAMERA"
        );
        // The instance is shared, so each call starts from the defaults and takes the values it
        // gives; nothing is kept from an earlier call.
        this.isAlbumPermission = false;
        scanTypes = UTSArray<String>();
        savePictureFilePath = "";
        if (myOption.params != null) {
            if (myOption.params!!.album != null) {
                this.isAlbumPermission = myOption.params!!.album!!;
            }
            if (myOption.params!!.scanTypes != null) {
                scanTypes = myOption.params!!.scanTypes!!;
            }
            if (myOption.params!!.savePictureFilePath != null) {
                savePictureFilePath = myOption.params!!.savePictureFilePath!!;
            }
        }
        if (this.isAlbumPermission) {
            permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        // The scanner starts only when allRight is true; the second lambda, run on denial, does
        // nothing, so the caller gets no callback in that case.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionList, fun(allRight:Boolean, _grantedList: UTSArray<String>){
            if (allRight) {
                var creator = HmsScanAnalyzerOptions.Creator();
                // An empty or absent type list skips conversion and scans for every format (8191).
                if (this.scanTypes.length > 0) {
                    // The conversion result may differ in length from the input, and the branches
                    // below go by the converted length.
                    var code2scanTypes = YTScanUtils.scanTypeConversion(this.scanTypes);
                    // The converted codes are spread into setHmsScanTypes by count, each narrowed
                    // with toInt: two codes a and b give setHmsScanTypes(a, b). A length of 0 or
                    // of 13 or more falls to the final else and scans every format.
                    if (numberEquals(code2scanTypes.length, 1)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt());
                    } else if (numberEquals(code2scanTypes.length, 2)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt());
                    } else if (numberEquals(code2scanTypes.length, 3)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt());
                    } else if (numberEquals(code2scanTypes.length, 4)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), code2scanTypes[3].toInt());
                    } else if (numberEquals(code2scanTypes.length, 5)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(),
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt());
                    } else if (numberEquals(code2scanTypes.length, 6)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(),
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt());
                    } else if (numberEquals(code2scanTypes.length, 7)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), 
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt(), code2scanTypes[6].toInt());
                    } else if (numberEquals(code2scanTypes.length, 8)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), 
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt(), code2scanTypes[6].toInt(), code2scanTypes[7].toInt());
                    } else if (numberEquals(code2scanTypes.length, 9)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), 
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt(), code2scanTypes[6].toInt(),
                            code2scanTypes[7].toInt(), code2scanTypes[8].toInt());
                    } else if (numberEquals(code2scanTypes.length, 10)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), 
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt(), code2scanTypes[6].toInt(), 
                            code2scanTypes[7].toInt(), code2scanTypes[8].toInt(), code2scanTypes[9].toInt());
                    } else if (numberEquals(code2scanTypes.length, 11)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), 
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt(), code2scanTypes[6].toInt(), 
                            code2scanTypes[7].toInt(), code2scanTypes[8].toInt(), code2scanTypes[9].toInt(), code2scanTypes[10].toInt());
                    } else if (numberEquals(code2scanTypes.length, 12)) {
                        creator.setHmsScanTypes(code2scanTypes[0].toInt(), code2scanTypes[1].toInt(), code2scanTypes[2].toInt(), 
                            code2scanTypes[3].toInt(), code2scanTypes[4].toInt(), code2scanTypes[5].toInt(), code2scanTypes[6].toInt(), 
                            code2scanTypes[7].toInt(), code2scanTypes[8].toInt(), code2scanTypes[9].toInt(), code2scanTypes[10].toInt(),
                            code2scanTypes[11].toInt());
                    } else {
                        // 8191：全部码制
                        creator.setHmsScanTypes(8191);
                    }
                } else {
                    // 8191：全部码制
                    creator.setHmsScanTypes(8191);
                }
                // Request code 100 must match the first branch of the result callback in
                // getInstance, or the scan result is never delivered.
                ScanUtil.startScan(UTSAndroid.getUniActivity(), 100, creator.setViewType(1).create());
            }
        }, fun(allRight:Boolean, _grantedList: UTSArray<String>){})
    }

    companion object {
        /**
         * Created lazily by getInstance and kept for the life of the class.
         */
        private var instance: ScanUtils? = null

        /**
         * The result callback is registered only inside the null check, so it is added once,
         * however often getInstance is called.
         */
        fun getInstance(): ScanUtils {
            if(instance == null) {
                instance = ScanUtils()
                // 扫描结果回调函数封装
                UTSAndroid.onAppActivityResult { requestCode:Int, resultCode:Int, data:Intent? ->
                    if (requestCode == 100) {
                        if(data != null){
                            var extras = data.getExtras();
                            if(extras != null){
                                //接收扫描结果。
                                var obj = extras.getParcelable("SCAN_RESULT") as HmsScan?;
                                if (obj != null) {
                                    // 回传解码结果
                                    var codeType =  YTScanUtils.getScanCodeFormat(obj.getScanType())
                                    // Kotlin's nullable string concatenation turns a null original
                                    // value into the text "null", so the result text is never
                                    // null.
                                    var result:ScanResult = ScanResult(obj.getOriginalValue()+"", codeType, "");
                                    // This throws if success was not set on the options of the
                                    // last scanAction call.
                                    instance!!.myOption.success!!(result);
                                }
                            }
                        }
                    }
                    else if (instance != null && requestCode == instance!!.MULTIPROCESSOR_SCAN && resultCode === Activity.RESULT_OK && data != null) {
                        // 复杂码解码
                        val isMulti = data.getBooleanExtra("list", false)
                        // Results are delivered only when the activity marks them as a list, it
                        // returned RESULT_OK, and the "result" string array is present.
                        if (isMulti) {
                            val hmsScanResults = data.getStringArrayListExtra("result")
                            if (hmsScanResults != null) {
                                // The list is built only when a handler is set, so a result with
                                // no handler is dropped.
                                instance!!.mulitiCodeOptions.scanResultHandler?.let {
                                    var results: UTSArray<String> = UTSArray<String>();
                                    for (index in 0 until hmsScanResults.size) {
                                        // Null entries become empty strings, so the handler gets
                                        // as many strings as the activity returned.
                                        results.add(hmsScanResults[index] ?: "")
                                    }
                                    instance!!.mulitiCodeOptions.scanResultHandler!!(results)
                                }
                            }
                        }
                    }
                    else if (instance != null && requestCode == instance!!.CUSTOM_SCAN && resultCode === Activity.RESULT_OK && data != null) {
                        // 自定义扫描结果
                        var resultValue:String? = data.getStringExtra("result");
                        var formatValue:String? = data.getStringExtra("formatValue");
                        // Either field may be null if the activity did not put that extra.
                        var result = CustomScanResult(resultValue, formatValue);
                        // The handler is read from scanUtilsTool's customizedOptions rather than
                        // from instance.
                        scanUtilsTool.customizedOptions.scanResultHandler?.let {
                            scanUtilsTool.customizedOptions.scanResultHandler!!(result)
                        }
                    }
                }
            }
            // On every call after the first, the same instance is returned and no further callback
            // is added.
            return instance!!
        }
    }


    // 生成码图片
    fun generatingCodeAction(option: GeneratingCodeOptions) {
        // A fractional width, height or bitMargin is cut to whole pixels.
        var width = option.params.width.toInt();
        // Width and height are passed to the generator in whole pixels.
        var height = option.params.height.toInt();
        // Turns the caller's format name into the generator's integer format code.
        var format = YTScanUtils.scanFormatTypeCode2Int(option.params.formatValue);
        var color:String = option.params.bimapColor ?: "#000000";
        // Margin defaults to 1 when bitMargin is absent; colours default to black on white.
        var padding = (option.params.bitMargin ?: 1).toInt();
        var bgcolor = option.params.backgroundColor ?: "#ffffff";
        var logo = option.params.logo ?: "";
        var resultLogo = logo;
        // An empty logo is passed on as an empty string; any other value is first turned into an
        // absolute path.
        if (logo != "") {
            resultLogo = UTSAndroid.convert2AbsFullPath(logo)
        }
        val bitmap = HwScanUtil.generatingCode(
            option.params.codeContent, format, width, height, color, bgcolor, padding, resultLogo);
        // If generation returns null, success is not called and the caller hears nothing.
        if (bitmap != null) {
            // The bitmap is written to a file, and the path of that file is what the caller
            // receives.
            var imagePath = YTScanUtils.getPicturePathSec(bitmap, "");
            var result = GeneratingResult(imagePath);
            option.success!!(result);
        }
    }

    // 删除文件
    fun deletePathFileAction(option: DeleteFileParams) {
        // Reports through resultBackcall instead of returning a value, with false for a blank
        // path.
        var path = option.path;
        if (path.trim() == "") {
            option.resultBackcall(false);
        } else {
            if (path.contains("file://")) {
                path = path.substring(7, path.length);
            }
            var file = File(path);
            // File.delete returns false when the file is missing or cannot be removed, and that
            // boolean is reported as is.
            var result = file.delete();
            option.resultBackcall(result);
        }
    }

    // 多码识别
    var MULTIPROCESSOR_SCAN:Int = 4374;
    /**
     * Read by the MULTIPROCESSOR_SCAN branch of the result callback, so it must be set before that
     * activity returns.
     */
    internal lateinit var mulitiCodeOptions:MulitiCodeOptions;
    /**
     * Opens the plugin's multi-code scanner; the chosen codes reach options.scanResultHandler
     * through the result callback as an array of strings.
     */
    fun multiCodeScann(options:MulitiCodeOptions) {
        mulitiCodeOptions = options;
        var permissionList = _uA(
            "android.permission.CAMERA"
        );
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionList, fun(allRight:Boolean, _grantedList:UTSArray<String>){
            if (!allRight) {
                return;
            } else {
                var scanConfig = Map<String, Any>();
                // Each unset option gets a default: album, sound and select-one on, title "Scan".
                scanConfig["album"] = options.album ?: true;
                scanConfig["isSound"] = options.isSound ?: true;
                scanConfig["isSelectOne"] = options.isSelectOne ?: true;
                scanConfig["scanTitle"] = options.scanTitle ?: "Scan";
                scanConfig["mulitiCodeMes"] = options.mulitiCodeMes ?: "扫描到码请选择";
                
                // The UTS array is copied into a plain ArrayList before serialising, and a null
                // scanTypes gives an empty list.
                var scanTypes = ArrayList<String>();
                if (options.scanTypes != null) {
                    for (item in options.scanTypes!!) {
                        scanTypes.add(item)
                    }
                }

                scanConfig["scanTypes"] = scanTypes;


                var intent = Intent();
                intent.setClass(UTSAndroid.getUniActivity()!!, MulitiprocessorActivity().javaClass);
                // The whole configuration travels to the activity as one JSON string under the
                // "scanConfig" extra.
                intent.putExtra("scanConfig", JSON.toJSONString(scanConfig));
                var uniActivity = UTSAndroid.getUniActivity();
                // If no host activity is available, nothing starts and no callback is made.
                if (uniActivity != null) {
                    uniActivity.startActivityForResult(intent, MULTIPROCESSOR_SCAN);
                }
            }
        }, fun(allRight:Boolean, _grantedList:UTSArray<String>) {})
    }

    // 自定义扫描界面
    var CUSTOM_SCAN:Int = 4375;
    /**
     * Set by customizedScan before its activity starts; the CUSTOM_SCAN branch of the result
     * callback reads a customizedOptions through scanUtilsTool.
     */
    lateinit var customizedOptions:CustomScanOptions;
    /**
     * One receiver object is created with the instance and reused for every customizedScan
     * registration.
     */
    internal var myReceiver = MyReceiver();
    /**
     * Opens the plugin's customised scanner; its result reaches the handler through the
     * CUSTOM_SCAN branch as a CustomScanResult holding the value and its format.
     */
    fun customizedScan(options:CustomScanOptions) {
        customizedOptions = options;
        var permissionList = _uA(
            "android.permission.CAMERA"
        );
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionList, fun(allRight:Boolean, _grantedList:UTSArray<String>){
            if (!allRight) {
                return;
            } else {
                var scanConfig = Map<String, Any>();
                scanConfig["album"] = options.album ?: true;
                scanConfig["isSound"] = options.isSound ?: true;
                scanConfig["scanTitle"] = options.scanTitle ?: "Scan";
                scanConfig["showLightBtn"] = options.showLightBtn ?: true;
                // Continuous scanning is off unless asked for, and the interval defaults to 5.
                scanConfig["scanContinue"] = options.scanContinue ?: false;
                scanConfig["scanInterval"] = options.scanInterval ?: 5;
                
                var scanTypes = ArrayList<String>();
                if (options.scanTypes != null) {
                    for (item in options.scanTypes!!) {
                        scanTypes.add(item)
                    }
                }

                scanConfig["scanTypes"] = scanTypes;


                var intent = Intent();
                intent.setClass(UTSAndroid.getUniActivity()!!, CustomizedActivity().javaClass);
                intent.putExtra("scanConfig", JSON.toJSONString(scanConfig));
                try {
                    // RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by
                    // other apps; a failed registration is only logged, and the scanner still
                    // starts.
                    UTSAndroid.getUniActivity()!!.registerReceiver(myReceiver, IntentFilter("com.lianyunzhihui.uniplugin_hwscan.HWScanModule.MyReceiver"), Context.RECEIVER_NOT_EXPORTED);
                } catch(e:Throwable) {
                    console.log(e);
                }
                var uniActivity = UTSAndroid.getUniActivity();
                if (uniActivity != null) {
                    // CUSTOM_SCAN must match the request code checked in the result callback for
                    // the result to reach the handler.
                    uniActivity.startActivityForResult(intent, CUSTOM_SCAN);
                }
            }
        }, fun(allRight:Boolean, _grantedList:UTSArray<String>) {})
    }
}
