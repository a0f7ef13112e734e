package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import app.database.EntryStore;
import com.galrivik.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The calculator's barcode scan: the capture screen's detector sees a code in a camera frame, the
 * screen returns it, and the calculator's lookup finds the local food of that barcode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeLookupTest.ShadowBarcodeDetector.class, instrumentedPackages = "com.google.android.gms.vision")
public class BarcodeLookupTest {

    /** The device's native barcode reader: it reads the code the test holds up to the camera. */
    @Implements(BarcodeDetector.class)
    public static class ShadowBarcodeDetector {
        static Barcode inView;

        @Implementation
        protected SparseArray<Barcode> detect(Frame frame) {
            SparseArray<Barcode> found = new SparseArray<>();
            found.put(0, inView);
            return found;
        }
    }

    @Test
    public void scannedBarcodeFindsLocalFood() throws Exception {
        CalculatorFoodTest.freshDevice();
        Context app = RuntimeEnvironment.getApplication();
        FoodSources.launch();
        EntryStore.getInstance(app).database.execSQL("UPDATE food SET barcode=? WHERE name=?", new Object[]{"4012345678901", "Banana"});
        CalculatorActivity calculator = FoodSources.foodScreen();
        CalculatorFoodTest.search(calculator);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        calculator.infoCloseButton.performClick();
        Intent scan = shadowOf(calculator).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        Barcode code = new Barcode();
        code.rawValue = code.displayValue = "4012345678901";
        code.format = Barcode.EAN_13;
        ShadowBarcodeDetector.inView = code;
        capture.cameraSource.frameProcessor.detector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.allocate(1600 * 1024 * 3 / 2), 1600, 1024, ImageFormat.NV21).build());
        assertTrue(capture.isFinishing());

        shadowOf(calculator).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        CalculatorFoodTest.search(calculator);
        assertEquals(1, calculator.foodResults.size());
        assertEquals("Banana", calculator.foodResults.get(0).food.name);
    }
}
