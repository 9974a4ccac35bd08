// Stand-in for com.ebay.redlasersdk.BarcodeScanActivity (eBay RedLaser SDK), written from the app's
// calls (RedLaserActivity). Plays the camera scanner: the subclass turns code types on through
// enabledTypes and hears of scans through onScanStatusUpdate and of camera errors through onError.
// A run hands it a barcode as the camera would with foundBarcode(String).
package com.ebay.redlasersdk;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class BarcodeScanActivity extends Activity {

    /** The code types the scanner looks for, by name. */
    public static class BarcodeTypes {
        private final Set<String> _enabled = new LinkedHashSet<String>();

        private void set(String type, boolean enabled) {
            if (enabled) {
                _enabled.add(type);
            } else {
                _enabled.remove(type);
            }
        }

        public Set<String> getEnabled() {
            return Collections.unmodifiableSet(_enabled);
        }

        public void setUpce(boolean enabled) { set("UPCE", enabled); }
        public void setEan2(boolean enabled) { set("EAN2", enabled); }
        public void setEan5(boolean enabled) { set("EAN5", enabled); }
        public void setEan8(boolean enabled) { set("EAN8", enabled); }
        public void setEan13(boolean enabled) { set("EAN13", enabled); }
        public void setQRCode(boolean enabled) { set("QRCODE", enabled); }
        public void setCode128(boolean enabled) { set("CODE128", enabled); }
        public void setCode39(boolean enabled) { set("CODE39", enabled); }
        public void setCode93(boolean enabled) { set("CODE93", enabled); }
        public void setDataMatrix(boolean enabled) { set("DATAMATRIX", enabled); }
        public void setITF(boolean enabled) { set("ITF", enabled); }
        public void setRSS14(boolean enabled) { set("RSS14", enabled); }
        public void setSticky(boolean enabled) { set("STICKY", enabled); }
        public void setCodabar(boolean enabled) { set("CODABAR", enabled); }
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
