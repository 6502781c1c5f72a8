/*
 * A BarcodeView subclass that only adds a public wrapper around the inherited attribute setup, so
 * callers outside the class hierarchy can apply layout attributes after construction.
 */
package co.vellador.android.plugins.barcode;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

public class GNBarcodeView extends BarcodeView {

    public GNBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Exposes the inherited initializeAttributes(AttributeSet) as a public method
    public void initAttributes(AttributeSet attrs) {
        initializeAttributes(attrs);
    }

}
