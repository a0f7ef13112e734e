package capture;

import android.content.Intent;

import com.galrivik.barcodereader.BarcodeCaptureActivity;
import com.galrivik.barcodereader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives each barcode the detector finds a tracker. The first barcode seen is returned to the
 * caller as the "Barcode" extra with result code 0, and the scanner closes.
 */
public final class BarcodeProcessorFactory implements MultiProcessor.Factory<Barcode> {
    public GraphicOverlay graphicOverlay;
    public BarcodeCaptureActivity activity;

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                BarcodeCaptureActivity host = activity;
                if (host == null || host.isFinishing()) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("Barcode", item);
                host.setResult(0, data);
                host.finish();
            }
        };
    }
}
