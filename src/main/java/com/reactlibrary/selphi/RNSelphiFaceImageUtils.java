package com.reactlibrary.selphi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class RNSelphiFaceImageUtils {

    public static Bitmap toBitmap(String encodedImage) {
        Bitmap bitmap;
        try {
            // Only PNG and JPEG data-URL prefixes are stripped; any other prefix makes the Base64
            // decode fail.
            encodedImage = encodedImage.replace("data:image/png;base64,", "");
            encodedImage = encodedImage.replace("data:image/jpeg;base64,", "");

            byte[] decodedString = Base64.decode(encodedImage, Base64.NO_WRAP);
            // Returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            throw e;
        }
        return bitmap;
    }

    public static String toBase64(byte[] facePhoto) {
        String base64Image;
        try {
            // NO_WRAP gives one line without line breaks.
            base64Image = Base64.encodeToString(facePhoto, Base64.NO_WRAP);
        } catch (Exception e) {
            throw e;
        }
        return base64Image;
    }
}
