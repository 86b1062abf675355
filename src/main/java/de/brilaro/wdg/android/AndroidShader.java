/*
 * Holds a platform Shader behind IShader; getDelegate gives back the instance passed to the
 * constructor, null included.
 */
package de.brilaro.wdg.android;

import android.graphics.Shader;

import com.brilaro.wdg.IShader;

/**
 * Wraps a platform Shader.
 */
public class AndroidShader implements IShader {
    private final Shader mShader;

    public AndroidShader(Shader shader) {
        mShader = shader;
    }

    public Shader getDelegate() {
        return mShader;
    }
}
