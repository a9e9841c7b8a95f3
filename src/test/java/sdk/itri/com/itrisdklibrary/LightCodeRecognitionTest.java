/*
 * Robolectric tests that check three things on LightCodeRecognition. Camera2LCCamera must fill a
 * preview request builder with fixed manual capture settings or return null. Camera2LCcameraClean
 * must put automatic exposure and white balance back. imageRecognition must read a light code from
 * synthetic luma frames. The camera helper builds characteristics with a chosen exposure range,
 * previewBuilder registers them with the shadow CameraManager to get a real preview builder, and
 * frame draws a unit string as horizontal stripes. ShadowBuild.setModel changes the device model
 * for the checks that follow it within one test.
 */
package sdk.itri.com.itrisdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Looper;
import android.util.Range;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class LightCodeRecognitionTest {
    /** Start mark 11110, then 173 = 10101101 in Manchester form. */
    private static final String CODE_173 = "11110" + "1001100110100110";

    @Test
    public void setsCameraUpForLightCode() throws Exception {
        // The exposure range of 1000 to 1000000000 ns holds the expected 125000 ns, so nothing is
        // capped here.
        CameraCharacteristics c = camera(new Range<>(1000L, 1000000000L));
        CaptureRequest.Builder builder = previewBuilder(c);

        // Mode 1 is expected to give back the very builder it was passed, not a copy or null.
        assertEquals(builder, new LightCodeRecognition().Camera2LCCamera(builder, c, 1));
        assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(0.0f, builder.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) builder.get(CaptureRequest.FLASH_MODE));
        assertEquals(125000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(30, 30), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // 1100 lies inside the helper's sensitivity range of 100 to 3200.
        assertEquals(1100, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
        // 1.1 zoom of 4000x3000: 364 and 273 are cropped.
        assertEquals(new Rect(182, 136, 3818, 2864), builder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void putsAutoExposureBack() throws Exception {
        LightCodeRecognition recognition = new LightCodeRecognition();
        CameraCharacteristics c = camera(new Range<>(1000L, 1000000000L));
        CaptureRequest.Builder builder = previewBuilder(c);
        recognition.Camera2LCCamera(builder, c, 1);

        // Cleaning runs on a builder already switched to manual mode, so the asserted AE and AWB
        // values must have been written back by this call.
        recognition.Camera2LCcameraClean(builder);

        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CameraMetadata.CONTROL_AWB_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void readsCodeFromFrame() {
        LightCodeRecognition recognition = new LightCodeRecognition();

        assertEquals("173", recognition.imageRecognition(frame(CODE_173)));
        // With a single unit every row is light, so the frame has no stripes and an empty string
        // is expected.
        assertEquals("", recognition.imageRecognition(frame("1")));
    }

    @Test
    public void unsupportedCameraGivesNull() throws Exception {
        // A null range leaves SENSOR_INFO_EXPOSURE_TIME_RANGE unset on the characteristics.
        CameraCharacteristics c = camera(null);
        CaptureRequest.Builder builder = previewBuilder(c);
        assertNull(new LightCodeRecognition().Camera2LCCamera(builder, c, 1));

        // Even with a valid exposure range, this model is expected to make setup give null.
        ShadowBuild.setModel("SM-G96");
        c = camera(new Range<>(1000L, 1000000000L));
        assertNull(new LightCodeRecognition().Camera2LCCamera(builder, c, 1));
    }

    @Test
    public void modeZeroCapsExposureAndFallsBackToSlowerFps() throws Exception {
        // The top of 50000 ns is below the 125000 ns that mode 1 sets, and the assertion expects
        // exposure to be capped at 50000.
        CameraCharacteristics c = camera(new Range<>(1000L, 50000L));
        // This replaces the helper's ranges, so [30,30] is missing and [15,30] is the range
        // expected to be picked.
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(30, 60), new Range<>(15, 30)});
        CaptureRequest.Builder builder = previewBuilder(c);

        new LightCodeRecognition().Camera2LCCamera(builder, c, 0);

        assertEquals(50000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(15, 30), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(1650, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
        // Unlike mode 1, mode 0 is expected to leave the crop region unset.
        assertNull(builder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void brokenManchesterPairReadsNothing() {
        // The pair straight after the start mark is 11, which Manchester coding never sends. The
        // 21-unit string only holds 11110 where it starts, so no other start gives a value.
        assertEquals("", new LightCodeRecognition().imageRecognition(frame("11110" + "11" + "10101010101010")));
    }

    @Test
    public void samsungDecodesEverySixthFrame() {
        ShadowBuild.setModel("SM-A505F");
        LightCodeRecognition recognition = new LightCodeRecognition();
        Image frame = frame(CODE_173);

        // The same frame goes in every time, yet only the sixth call on this instance is expected
        // to give 173. The recognizer therefore counts calls between uses.
        for (int i = 0; i < 5; i++) {
            assertEquals("", recognition.imageRecognition(frame));
        }
        assertEquals("173", recognition.imageRecognition(frame));
        assertEquals("", recognition.imageRecognition(frame));
    }

    /** A camera with the given exposure range, [30,30] among its fps ranges, ISO 100..3200. */
    private static CameraCharacteristics camera(Range<Long> exposure) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (exposure != null) {
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposure);
        }
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        // The 4000x3000 active array is what the crop rectangle in setsCameraUpForLightCode is
        // taken from.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return characteristics;
    }

    /** Opens the camera on Robolectric's CameraManager and returns its preview request builder. */
    private static CaptureRequest.Builder previewBuilder(CameraCharacteristics c) throws Exception {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", c);
        // A one-element array lets the anonymous callback store the device, since a local it
        // captures must be effectively final.
        CameraDevice[] opened = new CameraDevice[1];
        // With a null handler the callback is posted to the calling thread's looper, here the main
        // looper.
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                opened[0] = camera;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, null);
        // Idling runs the posted onOpened. Without it, opened[0] would still be null on the next
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        return opened[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    }

    /**
     * A 64 pixel wide frame whose luma rows lie 80 bytes apart, showing the units repeated from
     * a few rows in, 12 rows a unit; the row padding holds the opposite level.
     */
    private static Image frame(String units) {
        int width = 64, rowStride = 80, height = 600;
        // The relative puts leave the position at the end. LightCodeDecoder reads by absolute
        // index, so it ignores that position.
        ByteBuffer luma = ByteBuffer.allocate(rowStride * height);
        for (int y = 0; y < height; y++) {
            // Unit index is (y + 5) / 12 modulo the length. Rows 0 to 6 give unit 0 and rows 7 to
            // 18 give unit 1. The first stripe is cut to 7 rows and the rest are 12 each. Over 600
            // rows the 21-unit CODE_173 repeats about 2.4 times.
            boolean light = units.charAt((y + 5) / 12 % units.length()) == '1';
            for (int x = 0; x < rowStride; x++) {
                // Pixels below width get 200 when light and 40 when dark, while padding gets the
                // reverse. Row means are then exactly 200 or 40 only if the padding is skipped by
                // using rowStride.
                luma.put((byte) (light == x < width ? 200 : 40));
            }
        }
        Image.Plane plane = new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return luma;
            }
        };
        // getPlanes gives only the luma plane, and the other methods return fixed placeholders.
        return new Image() {
            @Override
            public int getFormat() {
                return android.graphics.ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return new Plane[]{plane};
            }

            @Override
            public void close() {
            }
        };
    }
}
