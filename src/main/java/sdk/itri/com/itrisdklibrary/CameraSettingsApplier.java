/*
 * Prepares a Camera2 capture request builder for manual capture. It turns off autofocus,
 * auto-exposure and flash, caps the exposure time by mode, and picks a frame-rate range and an ISO
 * value from the camera's reported ranges. When cameraSetConstant is 1 it also adds a centered
 * crop zoom. A missing exposure range aborts the whole setup, but missing fps or ISO data only
 * skips that one setting. sortRanges orders the fps ranges so the selection loop can scan them
 * from the top down.
 */
package sdk.itri.com.itrisdklibrary;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import java.util.Arrays;

public final class CameraSettingsApplier {
    /**
     * Model matching uses String.equals through Arrays.asList().contains, so a model is rejected
     * only when Build.MODEL is exactly one of these strings, not when it merely starts with one.
     */
    private String[] unsupportedModels = {"SM-G96", "SM-N96"};
    /**
     * Shared by every call on this instance and never reset, so each call adds its lines after
     * those of earlier calls.
     */
    private String log = "";

    /**
     * Returns the builder with manual focus, exposure, fps, ISO and optional zoom set, or null
     * when the model is listed in unsupportedModels, the exposure range is missing, or any other
     * exception is thrown. Below API 21 the builder comes back unchanged.
     */
    public final Builder applyCameraSettings(Builder Camera2PreviewBuilder,
                                             CameraCharacteristics camera2Characteristics, int cameraSetConstant) {
        //自動判定機型
        String model = Build.MODEL;
        if (Arrays.asList(unsupportedModels).contains(model)) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any exception in this block returns null. Settings already written into the caller's
            // builder before the failure stay on that builder.
            try {
                // manual focus
                Camera2PreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                Camera2PreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                // In Camera2, focus distance is measured in diopters, so 0.0f asks for focus at
                // infinity.
                Camera2PreviewBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);

                //manual exposure time
                Camera2PreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                Camera2PreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                try {
                    log = log + "EXPOSURE:";
                    // If the characteristic is absent, get returns null and time.getUpper()
                    // throws. The handler below then returns null, so this is the one required
                    // setting.
                    Range<Long> time = camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    Long tmpExpTime = time.getUpper();

                    Long maxExpTime;
                    // Exposure time is in nanoseconds, so the cap is 0.1 ms in mode 0 and 0.125 ms
                    // in every other mode. For example, a sensor maximum of 1,000,000,000 in mode
                    // 1 becomes 125000, while a maximum of 80000 is kept.
                    if (cameraSetConstant == 0)
                        maxExpTime = 100000L;
                    else
                        maxExpTime = 125000L;
                    if (maxExpTime <= tmpExpTime)
                        tmpExpTime = maxExpTime;

                    Camera2PreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, tmpExpTime);
                    log = log + "set exposure time " + tmpExpTime + "\n";

                } catch (NullPointerException ex) {
                    log = log + "exposure time null" + "\n";
                    return null;
                }

                try {
                    //fps range (30 fps)
                    Range<Integer>[] fps = camera2Characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    Range<Integer> output = new Range<Integer>(0, 0);
                    Range<Integer> target_fps = new Range<Integer>(30, 30);

                    // Range.equals compares both bounds, so only an exact [30,30] entry counts;
                    // [15,30] does not. A null fps array makes Arrays.asList throw, and the
                    // handler skips the fps setting.
                    if (!Arrays.asList(fps).contains(target_fps)) {
                        //找小於30fps
                        Range<Integer>[] sorted_fps = sortRanges(fps);
                        // Picks the range with the highest upper bound not above 30; if nothing
                        // qualifies, output stays [0,0].
                        for (int i = sorted_fps.length - 1; i >= 0; i--) {
                            if (sorted_fps[i].getUpper() <= 30) {
                                output = sorted_fps[i];
                                break;
                            }
                        }
                    } else { //找到30fps
                        output = target_fps;
                    }
                    // If no range had an upper bound of 30 or less, the placeholder [0,0] is still
                    // written.
                    Camera2PreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, output);
                    log = log + "fps " + output + "\n";
                } catch (NullPointerException ex) {
                    log = log + "fps null" + "\n";
                }


                try {
                    //iso range
                    log = log + "ISO:";
                    Range<Integer> iso = camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    log = log + " Range:" + iso.toString() + "\n";
                    Integer max = iso.getUpper();
                    Integer min = iso.getLower();
                    Integer tmpIso = 0;

                    // Integer division on the sum of the bounds. For example, 100..3200 gives
                    // 3300/3 = 1100, and 100..6400 gives 6500/6 = 1083.
                    if (max <= 3200) {
                        tmpIso = (max + min) / 3;
                    } else if (max > 3200 && max < 8000) {
                        tmpIso = (max + min) / 6;
                    } else {
                        tmpIso = (max + min) / 10;
                    }

                    // The later assignments override the earlier ones in order: the ASUS rule,
                    // then any model containing "SM", then mode 0 overrides everything. For
                    // example, an "SM" model with range 50..3200 in mode 1 gets 3200 - 325 = 2875.
                    if (model.equals("ASUS_X00QD")) {
                        tmpIso = (max + min) / 10;
                    }
                    if (model.contains("SM")) {
                        tmpIso = max - ((max + min) / 10);
                    }

                    if (cameraSetConstant == 0) {
                        tmpIso = (max + min) / 2;
                        if (model.contains("SM"))
                            tmpIso = max;
                    }


                    Camera2PreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, tmpIso);
                    log = log + "set ISO " + tmpIso + "\n";

                } catch (NullPointerException ex) {
                    log = log + "ISO null" + "\n";
                }

                //zoom
                if (cameraSetConstant == 1) {

                   if (model.contains("CPH")) {
                        Rect sensorSize = camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        if (sensorSize != null) {
                            float ratio = 1.5f;
                            float cropRatio = (1.0f / ratio);
                            // Crops the active array to 1/ratio of its size and centers it. For
                            // example, a 4000x3000 array at 1.5 rounds 2666.67 to 2667, giving
                            // crop_width 1333 and the rect (666, 500, 3334, 2500).
                            int crop_width = sensorSize.width() - Math.round(sensorSize.width() * cropRatio);
                            int crop_height = sensorSize.height() - Math.round(sensorSize.height() * cropRatio);
                            Rect zoom_sensorSize = new Rect(crop_width / 2, crop_height / 2,
                                    sensorSize.width() - (crop_width / 2), sensorSize.height() - (crop_height / 2));
                            Camera2PreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom_sensorSize);
                            log +="set Zoom 1.5\n";
                        }
                    } else {
                        Rect sensorSize = camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        if (sensorSize != null) {
                            float ratio = 1.1f;
                            float cropRatio = (1.0f / ratio);
                            // Same centered crop at 1.1. For example, a width of 4000 rounds
                            // 3636.36 to 3636, giving crop_width 364, so the rect spans 182 to
                            // 3818 horizontally.
                            int crop_width = sensorSize.width() - Math.round(sensorSize.width() * cropRatio);
                            int crop_height = sensorSize.height() - Math.round(sensorSize.height() * cropRatio);
                            Rect zoom_sensorSize = new Rect(crop_width / 2, crop_height / 2,
                                    sensorSize.width() - (crop_width / 2), sensorSize.height() - (crop_height / 2));
                            Camera2PreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom_sensorSize);
                            log +="set Zoom 1.1\n";
                        }
                    }


                }



            } catch (Exception ex) {
                Log.e("LCCamera", "Camera not support LightCode" + ex);

                return null;
            }
        }

        return Camera2PreviewBuilder;
    }

    /**
     * Sorts the array in place with two bubble sorts and returns that same array: first by lower
     * bound, then by upper bound. Bubble sort is stable, so ranges with equal upper bounds keep
     * ascending lower bounds. For example, [30,60], [7,30], [24,24], [15,15] ends as [15,15],
     * [24,24], [7,30], [30,60]. An empty or one-element array passes through unchanged.
     */
    private static Range<Integer>[] sortRanges(Range<Integer>[] ranges) {
        boolean doMore = true;
        while (doMore) {
            doMore = false;  // Assume no more iterations are needed.

            for (int i = 0; i < ranges.length - 1; i++) {
                if (ranges[i].getLower() > ranges[i + 1].getLower()) {
                    doMore = true;  // After an iteration, check if another pass is needed.
                    Range<Integer> temp = ranges[i];
                    ranges[i] = ranges[i + 1];
                    ranges[i + 1] = temp;
                }
            }
        }
        //根据upper排序
        doMore = true;
        while (doMore) {
            doMore = false;  // Assume no more iterations are needed.

            for (int i = 0; i < ranges.length - 1; i++) {
                if (ranges[i].getUpper() > ranges[i + 1].getUpper()) {
                    doMore = true;  // After an iteration, check if another pass is needed.
                    Range<Integer> temp = ranges[i];
                    ranges[i] = ranges[i + 1];
                    ranges[i + 1] = temp;
                }
            }
        }

        return ranges;
    }
}
