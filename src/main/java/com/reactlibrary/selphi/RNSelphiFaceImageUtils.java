/*
 * Converts face images between Base64 text and image data: toBitmap removes any PNG or JPEG
 * data-URI prefix, decodes the Base64 without line wrapping and builds a Bitmap from the bytes,
 * and toBase64 encodes raw bytes the same unwrapped way.
 */
package com.reactlibrary.selphi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class RNSelphiFaceImageUtils {

    public static Bitmap toBitmap(String encodedImage) {
        encodedImage = encodedImage.replace("data:image/png;base64,", "");
        encodedImage = encodedImage.replace("data:image/jpeg;base64,", "");

        byte[] decodedString = Base64.decode(encodedImage, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static String toBase64(byte[] facePhoto) {
        return Base64.encodeToString(facePhoto, Base64.NO_WRAP);
    }
}
