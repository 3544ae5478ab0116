// Stand-in for the maker's native face engine (closed library): scores that come with a template.
package com.zaldedor.sdk.extractor;

public class TemplateInfo {
    private float eyeGlassesScore;
    private float templateScore;

    public float getEyeGlassesScore() {
        return eyeGlassesScore;
    }

    public void setEyeGlassesScore(float eyeGlassesScore) {
        this.eyeGlassesScore = eyeGlassesScore;
    }

    public float getTemplateScore() {
        return templateScore;
    }

    public void setTemplateScore(float templateScore) {
        this.templateScore = templateScore;
    }
}
