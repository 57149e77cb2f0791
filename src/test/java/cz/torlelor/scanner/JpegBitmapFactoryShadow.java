package cz.torlelor.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

/**
 * Robolectric's legacy BitmapFactory leaves outMimeType unset when decoding a file, though a
 * device sets it; its stream decoding sets it. Files are decoded as streams here, so the app's
 * "image/jpeg" check sees what a device reports. Registered in robolectric.properties; native
 * graphics keep their own shadow.
 */
@Implements(value = BitmapFactory.class, shadowPicker = JpegBitmapFactoryShadow.Picker.class)
public class JpegBitmapFactoryShadow extends ShadowBitmapFactory {
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(JpegBitmapFactoryShadow.class, ShadowNativeBitmapFactory.class);
        }
    }

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try (FileInputStream input = new FileInputStream(pathName)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException error) {
            return null;
        }
    }
}
