// Stand-in for com.ebay.redlasersdk.BarcodeResult (eBay RedLaser SDK), written from the app's calls
// (RedLaserActivity). One barcode the scanner found.
package com.ebay.redlasersdk;

public class BarcodeResult {
    public final String barcodeString;

    public BarcodeResult(String barcodeString) {
        this.barcodeString = barcodeString;
    }
}
