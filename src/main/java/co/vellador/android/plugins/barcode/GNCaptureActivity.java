/*
 * An activity that shows a barcode scanner and returns the result through the
 * zxing-android-embedded CaptureManager. onCreate inflates the layout, hands the barcode view to a
 * CaptureManager configured from the launching intent, and starts decoding. It then wires the back
 * button and chooses the title text. The pause, resume, destroy, save-state and permission
 * callbacks are all forwarded to the same manager, so its scanning lifecycle follows the
 * activity's.
 */
package co.vellador.android.plugins.barcode;

import resources.Constants;
import resources.R;

import core.AppConfig;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;

/**
 * Barcode scanning activity with a back button and a title label.
 */
public class GNCaptureActivity extends Activity {

    private GNDecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;

    /**
     * Sets the content view before looking up the barcode view, so this must run before any lookup
     * inside that view; onCreate uses its result both for the manager and for the child views.
     */
    public GNDecoratedBarcodeView initBarcodeView() {
        setContentView(R.layout.barcode_capture);
        return findViewById(R.id.barcode_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        barcodeView = initBarcodeView();
        captureManager = new CaptureManager(this, barcodeView);
        // The intent supplies the scan settings that decode() then uses, so this call has to come
        // first.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        // The back button and title label are searched inside the barcode view, so the layout must
        // nest them under barcode_view; otherwise findViewById returns null and the next call
        // throws.
        barcodeView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        AppConfig config = AppConfig.getInstance(this);
        String title;

        // Empty strings count as absent: with an empty scanTitle and an appName of "Shop", the
        // title is "Shop"; if both are empty, the string resource is used.
        if (!TextUtils.isEmpty(Constants.scanTitle)) {
            title = Constants.scanTitle;
        } else if (!TextUtils.isEmpty(config.appName)) {
            title = config.appName;
        } else {
            title = this.getString(R.string.default_scan_title);
        }

        TextView appLabel = barcodeView.findViewById(R.id.title_label);
        appLabel.setText(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the barcode view first, and the activity's default handling runs only
        // when that view does not consume the key.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }
}
