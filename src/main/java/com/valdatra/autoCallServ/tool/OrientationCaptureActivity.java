package com.valdatra.autoCallServ.tool;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scan screen, free to follow the device's orientation (see its manifest entry).
 */
public class OrientationCaptureActivity extends CaptureActivity {
}
