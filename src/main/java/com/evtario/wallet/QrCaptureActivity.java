/*
 * Subclasses the barcode scanner library's capture screen, adding no behavior of its own.
 */
package com.evtario.wallet;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QrCaptureActivity extends CaptureActivity {
}
