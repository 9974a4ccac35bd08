// Stand-in for com.ebay.redlasersdk.BarcodeScanActivity (eBay RedLaser SDK), written from the app's
// calls (RedLaserActivity). Plays the camera scanner: the subclass turns code types on through
// enabledTypes and hears of scans through onScanStatusUpdate and of camera errors through onError.
// A run hands it a barcode as the camera would with foundBarcode(String).
package com.ebay.redlasersdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class BarcodeScanActivity extends Activity {

    /** The code types the scanner looks for; the stand-in reads whatever it is handed. */
    public static class BarcodeTypes {
        public void setUpce(boolean enabled) { }
        public void setEan2(boolean enabled) { }
        public void setEan5(boolean enabled) { }
        public void setEan8(boolean enabled) { }
        public void setEan13(boolean enabled) { }
        public void setQRCode(boolean enabled) { }
        public void setCode128(boolean enabled) { }
        public void setCode39(boolean enabled) { }
        public void setCode93(boolean enabled) { }
        public void setDataMatrix(boolean enabled) { }
        public void setITF(boolean enabled) { }
        public void setRSS14(boolean enabled) { }
        public void setSticky(boolean enabled) { }
        public void setCodabar(boolean enabled) { }
    }

    protected BarcodeTypes enabledTypes = new BarcodeTypes();

    protected void onError(int errID) {
    }

    protected void onScanStatusUpdate(Map<String, Object> statusDict) {
    }

    /**
     * The camera found a barcode in range: reports it through onScanStatusUpdate with
     * "FoundBarcodes" (a Set of BarcodeResult) and "InRange" (true). Call on the main thread.
     */
    public void foundBarcode(String barcode) {
        Set<BarcodeResult> found = new LinkedHashSet<BarcodeResult>();
        found.add(new BarcodeResult(barcode));

        Map<String, Object> status = new HashMap<String, Object>();
        status.put("FoundBarcodes", found);
        status.put("InRange", Boolean.TRUE);
        onScanStatusUpdate(status);
    }
}
