/*
 * Draws one textured quad per frame that mixes a thermal frame, a camera picture and an overlay
 * image in a single GLES 2.0 program built in the constructor. The setters only store values in
 * fields and never touch GL. draw reads every field and uploads it as a uniform on each call, so a
 * change shows on the next draw. The context must be current for the constructor, the texture
 * creators and draw, and the thermal and overlay textures should be created and filled before draw
 * samples them.
 */
package app.render;

import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import dalnolor.AspectRatio;

import java.nio.FloatBuffer;

/**
 * GLES program drawing the thermal frame, optionally blended over the phone camera's picture
 * (thermal plus), with the overlay bitmap on top. The camera texture is sampled as an external
 * (OES) texture, the thermal frame and the overlay as 2-D textures.
 */
public class ThermalOverlayRenderer {

    /**
     * Rotates the texture coordinate about the quad centre (0.5, 0.5) by uRotation, so a display
     * turn spins the whole image in place instead of around a corner; the position only goes
     * through uMVPMatrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat2 uRotation;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = uRotation * (aTexCoord - 0.5) + 0.5;\n" +
            "}\n";

    /**
     * Per pixel, in order: zoom the thermal coordinate about the centre and squeeze its y into the
     * crop band; rotate, mirror, zoom and pan the camera coordinate; blend camera over thermal by
     * uBlend; lay on the overlay by its alpha; darken by uShutter. With uThermalScale 2, vTexCoord
     * 0 samples 0.25 and 1 samples 0.75, so the middle half fills the quad. uShutter 0.25 leaves
     * 75% brightness. Output alpha is always 1.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sCamera;\n" +
            "uniform sampler2D sThermal;\n" +
            "uniform sampler2D sOverlay;\n" +
            "uniform mat2 uCameraRotation;\n" +
            "uniform float uBlend;\n" +
            "uniform float uCameraScale;\n" +
            "uniform vec2 uCameraPan;\n" +
            "uniform float uFlip;\n" +
            "uniform float uThermalScale;\n" +
            "uniform vec2 uThermalCrop;\n" +
            "uniform float uShutter;\n" +
            "void main() {\n" +
            "    vec2 tc = (vTexCoord - 0.5) / uThermalScale + 0.5;\n" +
            "    tc.y = uThermalCrop.x + tc.y * (uThermalCrop.y - uThermalCrop.x);\n" +
            "    vec4 thermal = texture2D(sThermal, tc);\n" +
            "    vec2 cc = uCameraRotation * (vTexCoord - 0.5);\n" +
            "    cc.x = mix(cc.x, -cc.x, uFlip);\n" +
            "    cc = cc / uCameraScale + 0.5 + uCameraPan;\n" +
            "    vec4 camera = texture2D(sCamera, cc);\n" +
            "    vec4 color = mix(thermal, camera, uBlend);\n" +
            "    vec4 overlay = texture2D(sOverlay, vTexCoord);\n" +
            "    color = vec4(mix(color.rgb, overlay.rgb, overlay.a), 1.0);\n" +
            "    gl_FragColor = vec4(color.rgb * (1.0 - uShutter), 1.0);\n" +
            "}\n";

    private final int program;
    private final float aspect;
    /**
     * Created lazily by getCameraTexture; draw does not read this field but binds the name passed
     * as cameraTextureId.
     */
    private int cameraTexture = 0;
    /**
     * Zero until createThermalTexture or createOverlayTexture runs; draw binds these names as they
     * stand, so zero samples the default texture object.
     */
    private int thermalTexture = 0;
    private int overlayTexture = 0;

    private boolean alignMode = false;
    private float blendRatio = 0.0f;
    private int rotation = 0;
    /**
     * Multiplied by 90 in draw, so 1 is a 90 degree turn and a fraction gives an in-between angle.
     */
    private float cameraQuarterTurns = 0.0f;
    private float cameraScale = 1.0f;
    private final PointF cameraPan = new PointF(0.0f, 0.0f);
    private float thermalScale = 1.0f;
    private boolean flipped = false;
    private float shutter = 0.0f;
    private AspectRatio aspectRatio = AspectRatio.DALNOLOR_ASPECT_4_3;

    /**
     * Needs the GL context current. aspect scales the drawn quad horizontally.
     */
    public ThermalOverlayRenderer(float aspect) {
        this.aspect = aspect;
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Makes one texture name with linear filtering and edge clamping, then unbinds it so creation
     * leaves no binding on the active unit. Clamping keeps zoomed or panned coordinates outside
     * 0..1 on the edge texels instead of wrapping to the far side.
     */
    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    /**
     * Returns the external (OES) texture name the program samples the camera picture from; the
     * camera's SurfaceTexture is made on it.
     */
    public int getCameraTexture() {
        // Created on the first call only; later calls return the same name, so the SurfaceTexture
        // and draw share it.
        if (cameraTexture == 0) {
            cameraTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        return cameraTexture;
    }

    /** The 2-D texture the thermal RGBA frames are uploaded to. */
    public int createThermalTexture() {
        // Each call makes a new texture name and replaces the stored one, which draw then binds.
        thermalTexture = createTexture(GLES20.GL_TEXTURE_2D);
        return thermalTexture;
    }

    /** The 2-D texture the overlay bitmap is uploaded to. */
    public int createOverlayTexture() {
        overlayTexture = createTexture(GLES20.GL_TEXTURE_2D);
        return overlayTexture;
    }

    /** In align mode thermal and camera are shown half and half, whatever the blend ratio. */
    public void setAlignMode(boolean align) {
        alignMode = align;
    }

    /** 16:9 shows rows 19 to height-20 of the thermal frame, as the saved 16:9 photo does. */
    public void setAspectRatio(AspectRatio aspect) {
        aspectRatio = aspect;
    }

    /** 0 shows thermal only, 1 the camera only. */
    public void setBlendRatio(float ratio) {
        blendRatio = ratio;
    }

    /** Display rotation in degrees. */
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    /** Quarter turns of the camera picture, from the device orientation. */
    public void setCameraQuarterTurns(float quarterTurns) {
        cameraQuarterTurns = quarterTurns;
    }

    /** Camera magnification and pan (fractions of the picture). */
    public void setVisZoomAndPan(float factor, PointF pan) {
        // Zero, a negative factor or NaN fails the test and becomes 1, so the shader never divides
        // by zero. A null pan keeps the previous pan. Otherwise its values are copied, so later
        // changes to the caller's PointF do not move the picture. Pan is added after scaling, in
        // texture units: x 0.1 shifts sampling by a tenth of the picture width.
        cameraScale = factor > 0.0f ? factor : 1.0f;
        if (pan != null) {
            cameraPan.set(pan.x, pan.y);
        }
    }

    /** Thermal magnification. */
    public void setZoom(float zoom) {
        // Same guard as the camera factor: zero, negative or NaN becomes 1, since the shader
        // divides by it.
        thermalScale = zoom > 0.0f ? zoom : 1.0f;
    }

    /** Mirrors the camera picture (front camera). */
    public void setFlipped(boolean flip) {
        flipped = flip;
    }

    /** 0 open, 1 closed (black). */
    public void setShutter(float value) {
        shutter = value;
    }

    /**
     * Packs a 2x2 rotation in column order for glUniformMatrix2fv: the columns (c, s) and (-s, c)
     * turn a vector counterclockwise. For 90 degrees c is about 0 and s is 1, so (x, y) becomes
     * roughly (-y, x).
     */
    private static float[] rotationMatrix(float degrees) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        return new float[] { c, s, -s, c };
    }

    /**
     * Draws the quad with the camera texture, the thermal frame and the overlay. Needs the GL
     * context current.
     */
    public void draw(float[] projection, FloatBuffer vertices, FloatBuffer texCoords, int vertexCount, int cameraTextureId) {
        GLES20.glUseProgram(program);

        // The camera, thermal and overlay textures go to units 0, 1 and 2, and each sampler
        // uniform is set to its unit number; the external target on unit 0 matches
        // samplerExternalOES.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sCamera"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thermalTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sThermal"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sOverlay"), 2);

        // Scales a copy so the caller's projection array keeps its values across frames; only x is
        // stretched, by aspect.
        float[] mvp = projection.clone();
        android.opengl.Matrix.scaleM(mvp, 0, aspect, 1.0f, 1.0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "uRotation"), 1, false, rotationMatrix(rotation), 0);
        GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "uCameraRotation"), 1, false,
                rotationMatrix(90.0f * cameraQuarterTurns), 0);
        // Align mode overrides the stored ratio without changing it, so leaving align mode brings
        // the previous blend back.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlend"), alignMode ? 0.5f : blendRatio);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uCameraScale"), cameraScale);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uCameraPan"), cameraPan.x, cameraPan.y);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFlip"), flipped ? 1.0f : 0.0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uThermalScale"), thermalScale);
        // The crop is a y range in the thermal texture; any other ratio uses the full height, 0 to
        // 1.
        if (aspectRatio == AspectRatio.DALNOLOR_ASPECT_16_9) {
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uThermalCrop"), 19.0f / 240.0f, 220.0f / 240.0f);
        } else {
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uThermalCrop"), 0.0f, 1.0f);
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uShutter"), shutter);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        // Both buffers hold tightly packed x, y float pairs (2 components at an 8-byte stride), at
        // least vertexCount of them.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        // Disables the arrays and leaves unit 0 active with no external texture bound and no
        // program in use.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }
}
