/*
 * The camera runs only while the screen is in the foreground: onResume registers this activity as
 * the handler and starts the camera, and onPause stops it.
 */
package pt.aldalor.nature_benefits.networking

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import pt.aldalor.nature_benefits.R

/**
 * Reads a QR code with the camera and shows what it read; the camera goes on reading after the
 * dialog closes.
 */
class QRreader : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private lateinit var scannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scannerView = ZXingScannerView(this)
        setContentView(scannerView)
    }

    override fun onResume() {
        super.onResume()
        // The handler is set again on each resume, before the camera starts, so results reach this
        // activity.
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun handleResult(result: Result) {
        // The dialog cannot be cancelled, so OK, which resumes the preview, is the only way back
        // to scanning.
        AlertDialog.Builder(this).setMessage(result.text)
                .setPositiveButton(R.string.ok) { _, _ -> scannerView.resumeCameraPreview(this) }
                .setCancelable(false).show()
    }
}
