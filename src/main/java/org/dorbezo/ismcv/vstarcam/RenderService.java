/*
 * A frame passes from the caller's thread to the GL thread through one shared direct buffer.
 * writeSample copies the planes in under this object's lock, marks the frame changed and asks for
 * a render. onDrawFrame takes the same lock, uploads the three planes only when they are marked,
 * then draws the quad with whatever textures are loaded. onSurfaceCreated must run before any
 * draw, since it builds the program, textures and handles that onDrawFrame uses.
 */
package org.dorbezo.ismcv.vstarcam;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest YUV420 (I420) frame across the whole GLSurfaceView with OpenGL ES 2.0. The Y,
 * U and V planes go into three luminance textures and the fragment shader turns them into RGB.
 */
public class RenderService implements GLSurfaceView.Renderer {

    private static final String LOG_TAG = "RenderService";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    // BT.601 video range, the same conversion NativeCaller.YUV4202RGB565 uses.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n"
            + "    float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
            + "    float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";

    /**
     * A triangle strip over the whole view: x, y, then s, t with the frame's first row on top.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final GLSurfaceView view;
    /**
     * GL reads the vertex data from native memory, so it lives in a direct buffer in the
     * platform's byte order.
     */
    private final FloatBuffer quad;

    // The latest frame, guarded by this.
    private ByteBuffer frame;
    private int frameWidth;
    private int frameHeight;
    private boolean frameChanged;

    /**
     * It is touched only from writeSample, so the view's render mode is switched once.
     */
    private boolean renderModeSet = false;

    // GL objects, used on the GL thread only.
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    /**
     * Index 0 holds Y, 1 holds U and 2 holds V, both here and in the texture units used when
     * drawing.
     */
    private final int[] textures = new int[3];
    private final int[] samplerHandles = new int[3];

    /**
     * Must be called before view.setRenderer, as it asks the view for an ES 2.0 context.
     */
    public RenderService(GLSurfaceView view) {
        this.view = view;
        view.setEGLContextClientVersion(2);
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding after the put lets GL read from the first vertex.
        quad.put(QUAD).position(0);
    }

    /**
     * Keeps a copy of the frame and asks the view to draw it. Frames too short for their size
     * are ignored. The first call switches the view to drawing only on request; by then the
     * renderer is set, which setRenderMode needs.
     */
    public void writeSample(byte[] yuv420, int width, int height) {
        // For 640x480 this is 307200 luma bytes plus two 320x240 chroma planes of 76800 each,
        // 460800 in all. Odd sizes round the chroma up, so 5x3 needs 15 + 2*3*2 = 27.
        int size = frameSize(width, height);
        if (yuv420 == null || width <= 0 || height <= 0 || yuv420.length < size) {
            return;
        }
        synchronized (this) {
            // The buffer is kept while the size stays the same and is replaced only when it
            // changes.
            if (frame == null || frame.capacity() != size) {
                frame = ByteBuffer.allocateDirect(size);
            }
            // clear only resets position and limit, so the put writes from the start.
            frame.clear();
            frame.put(yuv420, 0, size);
            frameWidth = width;
            frameHeight = height;
            frameChanged = true;
        }
        if (!renderModeSet) {
            renderModeSet = true;
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        // Once the view is in when-dirty mode, this request is what makes onDrawFrame run.
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link is only logged; the code goes on with the same program ID.
        if (linked[0] == 0) {
            Log.e(LOG_TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        samplerHandles[0] = GLES20.glGetUniformLocation(program, "yTexture");
        samplerHandles[1] = GLES20.glGetUniformLocation(program, "uTexture");
        samplerHandles[2] = GLES20.glGetUniformLocation(program, "vTexture");

        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering, edge clamping and no mipmaps are what OpenGL ES 2.0 allows for
            // textures whose sizes are not powers of two, such as a 320-wide chroma plane.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Chroma rows are half the width and need not be 4-byte aligned.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        synchronized (this) {
            // A new context has empty textures, so the kept frame is uploaded again.
            frameChanged = frame != null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The frame is stretched over the whole viewport, so its aspect ratio follows the view's.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            // Until the first frame arrives, each draw only clears to black.
            if (frame == null) {
                return;
            }
            if (frameChanged) {
                // Rounding up matches frameSize: a 641-wide frame has 321-wide chroma rows.
                int cw = (frameWidth + 1) / 2;
                int ch = (frameHeight + 1) / 2;
                upload(0, 0, frameWidth, frameHeight);
                // For 640x480, the U plane starts at 307200 and the V plane at 307200 + 76800 =
                // 384000.
                upload(1, frameWidth * frameHeight, cw, ch);
                upload(2, frameWidth * frameHeight + cw * ch, cw, ch);
                // The upload stays inside the lock, so writeSample cannot change the buffer or its
                // size while GL reads it.
                frameChanged = false;
            }
        }
        GLES20.glUseProgram(program);
        // Unit i gets texture i, and sampler i is told to read unit i.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(samplerHandles[i], i);
        }
        quad.position(0);
        // Each vertex is four floats, or 16 bytes; positions start at float 0 and texture
        // coordinates at float 2.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int frameSize(int width, int height) {
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /**
     * Loads one plane of the kept frame, starting at offset, into texture i.
     */
    private void upload(int i, int offset, int width, int height) {
        // glTexImage2D reads from the buffer's position, so this selects the plane.
        frame.position(offset);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(LOG_TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
