/*
 * Stand-in for the camera vendor's native P2P SDK, which no package registry serves. It opens no
 * network connection: the camera behind it is simulated in plain Java from a settings file, so
 * the app can be run and tested without the native library or a real camera.
 */
package vstc2.nativecaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's static entry points. Integer results are 0 for done and -1 for refused (no online
 * connection to that device, or a request the stand-in does not know).
 *
 * <p>The camera is described by a properties file whose path is the system property
 * {@code vstarcam.camera}, by default {@code stubs/vstarcam-camera.properties} under the working
 * directory. Its keys are {@code device.id} (compared without regard to case), {@code user} and
 * {@code password}. The file is read at each StartPPPP or StartPPPPExt, and each connection
 * starts the camera afresh: centred, at resolution 1. The encoded init and server strings are
 * taken as they are and not used.
 *
 * <p>Callbacks go to the object given to {@link #SetCallbackContext(Object)}, the way a native
 * SDK calls Java: by method name, looked up once on its class, on the SDK's own daemon threads.
 * The object needs these public methods (a missing one, or no object, drops the callback):
 * <ul>
 * <li>{@code onSdkStatus(String did, int type, int param)}: type 0 is the connection state,
 * param 0 connecting, 1 initialising, 2 online, 5 unknown device ID, 8 wrong user or password</li>
 * <li>{@code onSdkVideoFrame(String did, byte[] data, int type, int len, int width, int height)}:
 * type 1, an I420 frame</li>
 * <li>{@code onSdkAudio(String did, byte[] pcm, int len)}: 16-bit little-endian PCM, 8000 Hz
 * mono</li>
 * <li>{@code onSdkCameraParams(String did, int resolution, int brightness, int contrast, int hue,
 * int saturation, int flip, int mode)}</li>
 * <li>{@code onSdkTransferReply(String did, String result, int cmd)}</li>
 * </ul>
 */
public final class NativeCaller {

    private static final String SETTINGS_PROPERTY = "vstarcam.camera";
    private static final String DEFAULT_SETTINGS = "stubs/vstarcam-camera.properties";

    private static final int ONLINE = 2;
    private static final int UNKNOWN_ID = 5;
    private static final int WRONG_LOGIN = 8;

    private static final long CONNECT_STEP_MS = 200;
    private static final long FRAME_MS = 100;
    private static final long AUDIO_CHUNK_MS = 20;

    /**
     * Width and height for each resolution value of PPPPCameraControl parameter 16.
     */
    private static final int[][] RESOLUTIONS = {{640, 480}, {320, 240}, {160, 120}};
    private static final int RESOLUTION_PARAM = 16;
    private static final int DEFAULT_RESOLUTION = 1;

    private static final int PAN_LIMIT = 20;
    private static final int TILT_LIMIT = 10;

    private static final String[] CALLBACKS = {
            "onSdkStatus", "onSdkVideoFrame", "onSdkAudio", "onSdkCameraParams", "onSdkTransferReply"};

    private static volatile Target target;

    /**
     * The latest connection to each device, by upper-case ID.
     */
    private static final Map<String, Camera> CAMERAS = new ConcurrentHashMap<>();

    private NativeCaller() {
    }

    /**
     * Sets the object that receives the callbacks, or null for none. It stays set through Free.
     */
    public static void SetCallbackContext(Object context) {
        target = context == null ? null : new Target(context);
    }

    public static void Init() {
        // Nothing to set up in the stand-in.
    }

    /**
     * Ends every connection and its streams.
     */
    public static void Free() {
        for (Camera camera : CAMERAS.values()) {
            camera.close();
        }
    }

    public static int PPPPInitialOther(String initString) {
        return 0;
    }

    public static int StartPPPP(String did, String user, String pwd, int type, String server, int option) {
        return connect(did, user, pwd);
    }

    public static int StartPPPPExt(String did, String user, String pwd, int type, String server, String initString, int option) {
        return connect(did, user, pwd);
    }

    /**
     * Ends the device's connection and its streams, without a status message.
     */
    public static int StopPPPP(String did) {
        Camera camera = latest(did);
        if (camera != null) {
            camera.close();
        }
        return 0;
    }

    /**
     * Sends an I420 frame every 100 ms until the connection ends.
     */
    public static int StartPPPPLivestream(String did, int stream, int substream) {
        final Camera camera = online(did);
        if (camera == null) {
            return -1;
        }
        synchronized (camera) {
            if (camera.video) {
                return 0;
            }
            camera.video = true;
        }
        daemon("video " + did, new Runnable() {
            @Override
            public void run() {
                do {
                    int width;
                    int height;
                    int pan;
                    int tilt;
                    synchronized (camera) {
                        width = RESOLUTIONS[camera.resolution][0];
                        height = RESOLUTIONS[camera.resolution][1];
                        pan = camera.pan;
                        tilt = camera.tilt;
                    }
                    byte[] frame = frame(width, height, pan, tilt);
                    call("onSdkVideoFrame", camera.did, frame, 1, frame.length, width, height);
                } while (pause(FRAME_MS) && camera.open);
            }
        });
        return 0;
    }

    /**
     * Type 2 answers with the camera parameters; the stand-in answers no other type.
     */
    public static int PPPPGetSystemParams(String did, int type) {
        final Camera camera = online(did);
        if (camera == null || type != 2) {
            return -1;
        }
        final int resolution;
        synchronized (camera) {
            resolution = camera.resolution;
        }
        daemon("params " + did, new Runnable() {
            @Override
            public void run() {
                // Brightness, contrast, hue and saturation are fixed mid-scale, with no flip and
                // mode 0.
                call("onSdkCameraParams", camera.did, resolution, 128, 128, 128, 128, 0, 0);
            }
        });
        return 0;
    }

    /**
     * Parameter 16 sets the resolution: 0 is 640x480, 1 is 320x240, 2 is 160x120.
     */
    public static int PPPPCameraControl(String did, int param, int value) {
        Camera camera = online(did);
        if (camera == null || param != RESOLUTION_PARAM || value < 0 || value >= RESOLUTIONS.length) {
            return -1;
        }
        synchronized (camera) {
            camera.resolution = value;
        }
        return 0;
    }

    /**
     * Start codes move one step each call: 0 up, 2 down, 4 left, 6 right. Stop codes 1, 3, 5 and
     * 7 are accepted; the camera does not move between calls anyway.
     */
    public static int PPPPPTZControl(String did, int command) {
        Camera camera = online(did);
        if (camera == null || command < 0 || command > 7) {
            return -1;
        }
        synchronized (camera) {
            switch (command) {
                case 0:
                    camera.tilt = Math.min(camera.tilt + 1, TILT_LIMIT);
                    break;
                case 2:
                    camera.tilt = Math.max(camera.tilt - 1, -TILT_LIMIT);
                    break;
                case 4:
                    camera.pan = Math.max(camera.pan - 1, -PAN_LIMIT);
                    break;
                case 6:
                    camera.pan = Math.min(camera.pan + 1, PAN_LIMIT);
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Sends 320-byte chunks of a 440 Hz tone every 20 ms until PPPPStopAudio or the connection
     * ends.
     */
    public static int PPPPStartAudio(String did) {
        final Camera camera = online(did);
        if (camera == null) {
            return -1;
        }
        final int run;
        synchronized (camera) {
            if (camera.audio) {
                return 0;
            }
            camera.audio = true;
            run = ++camera.audioRun;
        }
        daemon("audio " + did, new Runnable() {
            @Override
            public void run() {
                double phase = 0;
                double step = 2 * Math.PI * 440 / 8000;
                do {
                    byte[] pcm = new byte[320];
                    for (int i = 0; i < pcm.length; i += 2) {
                        short sample = (short) (6000 * Math.sin(phase));
                        pcm[i] = (byte) sample;
                        pcm[i + 1] = (byte) (sample >> 8);
                        phase = (phase + step) % (2 * Math.PI);
                    }
                    call("onSdkAudio", camera.did, pcm, pcm.length);
                } while (pause(AUDIO_CHUNK_MS) && camera.audioRunning(run));
            }
        });
        return 0;
    }

    public static int PPPPStopAudio(String did) {
        Camera camera = latest(did);
        if (camera != null) {
            synchronized (camera) {
                camera.audio = false;
                camera.audioRun++;
            }
        }
        return 0;
    }

    /**
     * Answers get_status.cgi, whose loginuse and loginpas must match the settings, with the
     * camera's state as key=value lines. Anything else is answered with an error line.
     */
    public static int TransferMessage(String did, String cgi, final int cmd) {
        final Camera camera = online(did);
        if (camera == null || cgi == null) {
            return -1;
        }
        int query = cgi.indexOf('?');
        String name = query < 0 ? cgi : cgi.substring(0, query);
        Map<String, String> args = new HashMap<>();
        if (query >= 0) {
            for (String pair : cgi.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    args.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        final String result;
        if (!"get_status.cgi".equals(name)) {
            result = "error=unsupported " + name + "\n";
        } else if (!camera.login(args.get("loginuse"), args.get("loginpas"))) {
            result = "error=unauthorized\n";
        } else {
            result = camera.status();
        }
        daemon("reply " + did, new Runnable() {
            @Override
            public void run() {
                call("onSdkTransferReply", camera.did, result, cmd);
            }
        });
        return 0;
    }

    /**
     * Converts an I420 frame to RGB565, two little-endian bytes per pixel, the layout
     * Bitmap.copyPixelsFromBuffer reads for RGB_565. Gives -1 when an array is too small.
     */
    public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        int uOffset = width * height;
        int vOffset = uOffset + cw * ch;
        if (yuv == null || rgb == null || width <= 0 || height <= 0
                || yuv.length < vOffset + cw * ch || rgb.length < width * height * 2) {
            return -1;
        }
        int out = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int chroma = (row / 2) * cw + col / 2;
                // BT.601 video range, in 8.8 fixed point.
                int y = 298 * ((yuv[row * width + col] & 0xff) - 16);
                int u = (yuv[uOffset + chroma] & 0xff) - 128;
                int v = (yuv[vOffset + chroma] & 0xff) - 128;
                int r = clamp((y + 409 * v + 128) >> 8);
                int g = clamp((y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((y + 516 * u + 128) >> 8);
                int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                rgb[out++] = (byte) pixel;
                rgb[out++] = (byte) (pixel >> 8);
            }
        }
        return 0;
    }

    /**
     * For tests: the pan and tilt of the device's latest connection that came online, as
     * {pan, tilt} in steps from the centre (right and up positive, pan within -20..20, tilt within
     * -10..10), or null if none did. Each new connection starts at {0, 0}.
     */
    public static int[] position(String did) {
        Camera camera = latest(did);
        if (camera == null || !camera.known) {
            return null;
        }
        synchronized (camera) {
            return new int[]{camera.pan, camera.tilt};
        }
    }

    private static int connect(String did, String user, String pwd) {
        if (did == null) {
            return -1;
        }
        Properties settings = loadSettings();
        final boolean known = settings != null && did.equalsIgnoreCase(settings.getProperty("device.id"));
        final Camera camera = new Camera(did, known, settings);
        final boolean loginOk = known && camera.login(user, pwd);
        Camera old = CAMERAS.put(key(did), camera);
        if (old != null) {
            old.close();
        }
        daemon("connect " + did, new Runnable() {
            @Override
            public void run() {
                call("onSdkStatus", camera.did, 0, 0);
                if (!pause(CONNECT_STEP_MS) || !camera.open) {
                    return;
                }
                if (known) {
                    call("onSdkStatus", camera.did, 0, 1);
                    if (!pause(CONNECT_STEP_MS) || !camera.open) {
                        return;
                    }
                }
                camera.online = loginOk;
                call("onSdkStatus", camera.did, 0, loginOk ? ONLINE : known ? WRONG_LOGIN : UNKNOWN_ID);
            }
        });
        return 0;
    }

    private static Properties loadSettings() {
        File file = new File(System.getProperty(SETTINGS_PROPERTY, DEFAULT_SETTINGS));
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
            return settings;
        } catch (IOException e) {
            System.err.println("NativeCaller stand-in: no camera settings at " + file.getAbsolutePath());
            return null;
        }
    }

    /**
     * The device's latest connection, or null.
     */
    private static Camera latest(String did) {
        return did == null ? null : CAMERAS.get(key(did));
    }

    private static Camera online(String did) {
        Camera camera = latest(did);
        return camera != null && camera.open && camera.online ? camera : null;
    }

    private static String key(String did) {
        return did.toUpperCase(Locale.ROOT);
    }

    /**
     * A dark I420 frame with a bright block placed by pan and tilt.
     */
    private static byte[] frame(int width, int height, int pan, int tilt) {
        int luma = width * height;
        byte[] frame = new byte[luma + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        Arrays.fill(frame, 0, luma, (byte) 16);
        Arrays.fill(frame, luma, frame.length, (byte) 128);
        int bw = width / 8;
        int bh = height / 8;
        int x = (width - bw) / 2 + pan * ((width - bw) / 2) / PAN_LIMIT;
        int y = (height - bh) / 2 - tilt * ((height - bh) / 2) / TILT_LIMIT;
        for (int row = y; row < y + bh; row++) {
            Arrays.fill(frame, row * width + x, row * width + x + bw, (byte) 235);
        }
        return frame;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    private static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, "NativeCaller " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void call(String name, Object... args) {
        Target t = target;
        Method method = t == null ? null : t.methods.get(name);
        if (method == null) {
            return;
        }
        try {
            method.invoke(t.context, args);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback object with its callback methods, by name.
     */
    private static final class Target {

        final Object context;
        final Map<String, Method> methods = new HashMap<>();

        Target(Object context) {
            this.context = context;
            for (Method method : context.getClass().getMethods()) {
                if (Arrays.asList(CALLBACKS).contains(method.getName())) {
                    try {
                        // Lets a public method of a non-public class be called too.
                        method.setAccessible(true);
                    } catch (RuntimeException e) {
                        // Left as it is; a public class needs no access change.
                    }
                    methods.put(method.getName(), method);
                }
            }
        }
    }

    /**
     * One connection to a device and the state of the camera behind it. Fields without volatile
     * are guarded by the object's lock.
     */
    private static final class Camera {

        final String did;
        final boolean known;
        final Properties settings;
        volatile boolean open = true;
        volatile boolean online = false;
        boolean video;
        boolean audio;
        int audioRun;
        int resolution = DEFAULT_RESOLUTION;
        int pan;
        int tilt;

        Camera(String did, boolean known, Properties settings) {
            this.did = did;
            this.known = known;
            this.settings = settings;
        }

        void close() {
            open = false;
            online = false;
        }

        synchronized boolean audioRunning(int run) {
            return open && audio && audioRun == run;
        }

        boolean login(String user, String pwd) {
            return settings.getProperty("user", "").equals(user) && settings.getProperty("password", "").equals(pwd);
        }

        synchronized String status() {
            return "deviceid=" + settings.getProperty("device.id") + "\n"
                    + "online=1\n"
                    + "resolution=" + resolution + "\n"
                    + "width=" + RESOLUTIONS[resolution][0] + "\n"
                    + "height=" + RESOLUTIONS[resolution][1] + "\n"
                    + "pan=" + pan + "\n"
                    + "tilt=" + tilt + "\n"
                    + "video=" + (video ? 1 : 0) + "\n"
                    + "audio=" + (audio ? 1 : 0) + "\n";
        }
    }
}
