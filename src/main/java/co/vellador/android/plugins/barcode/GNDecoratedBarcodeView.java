package co.vellador.android.plugins.barcode;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The capture screen's barcode view; its scanner layout (zxing_scanner_layout in barcode_capture)
 * holds a GNBarcodeView as the camera surface, with the back button and the title label.
 */
public class GNDecoratedBarcodeView extends DecoratedBarcodeView {
    public GNDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
