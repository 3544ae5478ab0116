// Stand-in for the maker's native face engine (closed library): an extraction that failed.
package com.zaldedor.sdk.extractor;

public class ExtractorException extends Exception {
    public ExtractorException(String message) {
        super(message);
    }
}
