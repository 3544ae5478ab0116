// Stand-in for the maker's native face engine (closed library): what a stream extraction is set up with.
package com.zaldedor.sdk.extractor;

public class ExtractionOptions {
    byte[] userTags = new byte[0];
    boolean templateRawOptimized;

    /** The tags are written at the head of every template. */
    public void setUserTags(byte[] userTags) {
        this.userTags = userTags.clone();
    }

    /** An optimized raw template is a coarser grid. */
    public void setTemplateRawOptimized(boolean templateRawOptimized) {
        this.templateRawOptimized = templateRawOptimized;
    }
}
