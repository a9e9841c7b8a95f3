/*
 * Front end for the SDK. It forwards manual camera setup to CameraSettingsApplier, turns auto
 * exposure and auto white balance back on, and passes camera frames to LightCodeDecoder. On
 * Android O and later, models containing "SM" decode only some frames, so frameCounter carries
 * state between calls.
 */
package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.media.Image;
import android.os.Build;

public class LightCodeRecognition {
    private CameraSettingsApplier cameraSettings =new CameraSettingsApplier();
    private LightCodeDecoder decoder= new LightCodeDecoder() ;
    private String model=Build.MODEL;
    private int sdkVersion=Build.VERSION.SDK_INT;
    private int frameCounter=0;
    private String lastResult="";
    private long timestamp=0;


    public Builder Camera2LCCamera(Builder camera2PreviewBuilder,CameraCharacteristics camera2Characteristics,int cameraSetConstant) {
        // Returns null whenever the applier rejects the model or fails, so callers must check the
        // result before using it.
        return cameraSettings.applyCameraSettings(camera2PreviewBuilder,camera2Characteristics, cameraSetConstant);
    }

    /**
     * Resets only AE and AWB. Focus, flash, fps, ISO and the crop region set by Camera2LCCamera
     * stay on the builder.
     */
    public Builder Camera2LCcameraClean(Builder camera2PreviewBuilder){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            camera2PreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            camera2PreviewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        }
        return camera2PreviewBuilder;
    }


    public String imageRecognition(Image image){
        String s="";
        if (sdkVersion>=Build.VERSION_CODES.O){
            if(model.contains("SM")){
                // The counter runs from 0 to 5, so one frame in six is decoded, and the other
                // frames return an empty string.
                if (frameCounter==5){
                    s=decoder.decode(image);
                    frameCounter=0;
                }else{
                    frameCounter++;
                }
            }else{
                s=decoder.decode(image);
            }
        }else{
            s=decoder.decode(image);
        }


        // A decoder result of "0" is reported the same as no result.
        if (s.equals("0")){
                s="";
        }
        return s;
    }


}
