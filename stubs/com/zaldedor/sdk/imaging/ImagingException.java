// Stand-in for the maker's native face engine (closed library): a frame the engine can't read.
package com.zaldedor.sdk.imaging;

public class ImagingException extends Exception {
    public ImagingException(String message) {
        super(message);
    }
}
