package com.meldavik.monalisa_mobile;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Simple Activity Class that extends the capture Activity defined in the ZXing
 * library.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {}
