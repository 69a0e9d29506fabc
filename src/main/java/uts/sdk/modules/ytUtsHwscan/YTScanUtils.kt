/*
 * Converts between the plugin's barcode format names and HMS scan type constants, and writes
 * bitmaps out as PNG files. scanFormatTypeCode2Int and scanTypeConversion map one name or a list
 * of names to constants, while getScanCodeFormat maps a constant back to a name, using the same
 * thirteen names in both directions. getPicturePathSec saves a bitmap under a timestamp file name
 * and returns its path. All members live in the companion object and keep no state between calls.
 */
package uts.sdk.modules.ytUtsHwscan

import android.graphics.Bitmap

import com.huawei.hms.ml.scan.HmsScan

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.plus

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
* 扫码插件-扫码帮助类
*/
public class YTScanUtils {

	companion object {
		//条码格式的转换
		fun scanFormatTypeCode2Int(type: String): Int {
			// Matching is exact and case-sensitive; any other string, such as "qr" or "EAN13",
			// falls through to the -500 return.
			if (type == "Code128") {
				return HmsScan.CODE128_SCAN_TYPE
			} else if (type == "Code39") {
				return HmsScan.CODE39_SCAN_TYPE
			} else if (type == "Code93") {
				return HmsScan.CODE93_SCAN_TYPE
			} else if (type == "Codabar") {
				return HmsScan.CODABAR_SCAN_TYPE
			} else if (type == "EAN-13") {
				return HmsScan.EAN13_SCAN_TYPE
			} else if (type == "EAN-8") {
				return HmsScan.EAN8_SCAN_TYPE
			} else if (type == "ITF14") {
				return HmsScan.ITF14_SCAN_TYPE
			} else if (type == "UPC-A") {
				return HmsScan.UPCCODE_A_SCAN_TYPE
			} else if (type == "UPC-E") {
				return HmsScan.UPCCODE_E_SCAN_TYPE
			} else if (type == "QR") {
				return HmsScan.QRCODE_SCAN_TYPE
			} else if (type == "PDF417") {
				return HmsScan.PDF417_SCAN_TYPE
			} else if (type == "Aztec") {
				return HmsScan.AZTEC_SCAN_TYPE
			} else if (type == "DataMatrix") {
				return HmsScan.DATAMATRIX_SCAN_TYPE
			} 
			return -500
		}

		fun getScanCodeFormat(value : Int): String {
			// Any value that equals none of the thirteen constants below keeps the default
			// "Other".
			var formatString = "Other";
			if(value == (HmsScan.QRCODE_SCAN_TYPE)){
				formatString = "QR";
			}
			else if(value == (HmsScan.AZTEC_SCAN_TYPE)){
				formatString = "Aztec";
			}
			else if(value == (HmsScan.DATAMATRIX_SCAN_TYPE)){
				formatString = "DataMatrix";
			}
			else if(value == (HmsScan.PDF417_SCAN_TYPE)){
				formatString = "PDF417";
			}
			else if(value == (HmsScan.CODE39_SCAN_TYPE)){
				formatString = "Code39";
			}
			else if(value == (HmsScan.CODE93_SCAN_TYPE)){
				formatString = "Code93";
			}
			else if(value == (HmsScan.CODE128_SCAN_TYPE)){
				formatString = "Code128";
			}
			else if(value == (HmsScan.EAN13_SCAN_TYPE)){
				formatString = "EAN-13";
			}
			else if(value == (HmsScan.EAN8_SCAN_TYPE)){
				formatString = "EAN-8";
			}
			else if(value == (HmsScan.ITF14_SCAN_TYPE)){
				formatString = "ITF14";
			}
			else if(value == (HmsScan.UPCCODE_A_SCAN_TYPE)){
				formatString = "UPC-A";
			}
			else if(value == (HmsScan.UPCCODE_E_SCAN_TYPE)){
				formatString = "UPC-E";
			}
			else if(value == (HmsScan.CODABAR_SCAN_TYPE)){
				formatString = "Codabar";
			}

			return formatString;
		}


		//条码格式的转换
		fun scanTypeConversion(scanTypes: UTSArray<String>): UTSArray<Int> {
			// The result follows this fixed order, not the input order, and holds each constant at
			// most once: ["QR","Code128","QR","foo"] yields [CODE128, QR]. Unknown names are
			// dropped, and an empty input gives an empty array.
			var types = UTSArray<Int>()
			if (scanTypes.contains("Code128")) {
				types.add(HmsScan.CODE128_SCAN_TYPE)
			}
			if (scanTypes.contains("Code39")) {
				types.add(HmsScan.CODE39_SCAN_TYPE)
			}
			if (scanTypes.contains("Code93")) {
				types.add(HmsScan.CODE93_SCAN_TYPE)
			}
			if (scanTypes.contains("Codabar")) {
				types.add(HmsScan.CODABAR_SCAN_TYPE)
			}
			if (scanTypes.contains("EAN-13")) {
				types.add(HmsScan.EAN13_SCAN_TYPE)
			}
			if (scanTypes.contains("EAN-8")) {
				types.add(HmsScan.EAN8_SCAN_TYPE)
			}
			if (scanTypes.contains("ITF14")) {
				types.add(HmsScan.ITF14_SCAN_TYPE)
			}
			if (scanTypes.contains("UPC-A")) {
				types.add(HmsScan.UPCCODE_A_SCAN_TYPE)
			}
			if (scanTypes.contains("UPC-E")) {
				types.add(HmsScan.UPCCODE_E_SCAN_TYPE)
			}
			if (scanTypes.contains("QR")) {
				types.add(HmsScan.QRCODE_SCAN_TYPE)
			}
			if (scanTypes.contains("PDF417")) {
				types.add(HmsScan.PDF417_SCAN_TYPE)
			}
			if (scanTypes.contains("Aztec")) {
				types.add(HmsScan.AZTEC_SCAN_TYPE)
			}
			if (scanTypes.contains("DataMatrix")) {
				types.add(HmsScan.DATAMATRIX_SCAN_TYPE)
			}
			return types
		}

		/**
	  * 图片获取绝对路径
	  */
	fun getPicturePathSec(bitmap: Bitmap,sdFile: String):String{
		// Date().getTime() plus ".png" names the file by the current millisecond timestamp, so two
		// saves in the same millisecond target the same file.
		val photoName = Date().getTime() + ".png"
		// 文件根路径
		val sdFile: File = if (sdFile != "") File(sdFile) else UTSAndroid.appContext?.getExternalFilesDir(null)!!;
		if (!sdFile.exists()){
			sdFile.mkdirs()
		}

		val photoFile = File(sdFile,photoName)

		// An existing file of the same name is removed first, so the new PNG replaces it.
		if(photoFile.exists()){
			photoFile.delete()
		}

		// A failed createNewFile is ignored; opening the stream below also creates the file.
		try {
			photoFile.createNewFile()
		} catch (e: IOException) {
		}
		
		var fos: FileOutputStream? = null
		// Write errors are swallowed, so the path is still returned when the file is empty or
		// incomplete.
		try {
			fos = FileOutputStream(photoFile.getPath())
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
			fos.flush()
		} catch (e: IOException) {

		} finally {
			// Closing in finally releases the stream on both the success and the error path.
			if (fos != null) {
				try {
					fos.close()
				} catch (e2: IOException) {
				}
			}
		}

		// Returns the path built from the chosen directory and the photo name; callers get no
		// signal of a failed write.
		return photoFile.getPath()
	  }

	}


}
