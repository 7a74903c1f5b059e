/*
 * Subclasses the barcode library's CaptureActivity with no changes of its own.
 */
package com.prinetec.app

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
