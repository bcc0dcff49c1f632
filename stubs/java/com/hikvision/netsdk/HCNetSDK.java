/*
 * Stand-in for the vendor's HikVision network SDK, which no package registry serves; used so the
 * project's code runs. It reaches no real device: the one device it knows is described by a
 * settings file, and its previews and playbacks are kept as state only.
 */
package com.hikvision.netsdk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Logs in to the device of the settings file and keeps its open previews and playbacks. All
 * methods are synchronized, so any thread may call them.
 */
public class HCNetSDK {

    /** System property naming the device settings file. */
    public static final String DEVICE_PROPERTY = "hcnetsdk.device";
    /** Settings file used when the property is unset, relative to the working directory. */
    public static final String DEFAULT_DEVICE_FILE = "stubs/hikvision-device.properties";

    /** The last call succeeded. */
    public static final int ERR_NONE = 0;
    /** NET_DVR_Init has not been called. */
    public static final int ERR_NOT_INITIALISED = 1;
    /** No device at that address and port. */
    public static final int ERR_CONNECT_FAILED = 2;
    /** Wrong user name or password. */
    public static final int ERR_BAD_LOGIN = 3;
    /** The device has no such channel. */
    public static final int ERR_BAD_CHANNEL = 4;
    /** No login has that user id. */
    public static final int ERR_BAD_USER_ID = 5;
    /** No open preview or playback has that handle. */
    public static final int ERR_BAD_HANDLE = 6;
    /** The start is not before the end. */
    public static final int ERR_BAD_TIME_RANGE = 7;
    /** The settings file is missing, unreadable or lacks a valid value. */
    public static final int ERR_SETTINGS_UNREADABLE = 8;
    /** A null structure, an unknown stream type, log level or playback command. */
    public static final int ERR_BAD_PARAMETER = 9;

    /** Playback command that starts a playback. */
    private static final int PLAY_START = 1;
    /** How far each position query moves a started playback, out of 100. */
    private static final int POSITION_STEP = 10;

    private static final HCNetSDK INSTANCE = new HCNetSDK();

    private final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> ERR_NONE);
    private final Map<Integer, Device> users = new HashMap<>();
    private final Map<Integer, Preview> previews = new TreeMap<>();
    private final Map<Integer, Playback> playbacks = new HashMap<>();
    private boolean initialised;
    private int nextUserId;
    private int nextHandle;

    private HCNetSDK() {
    }

    public static HCNetSDK getInstance() {
        return INSTANCE;
    }

    public synchronized boolean NET_DVR_Init() {
        initialised = true;
        lastError.set(ERR_NONE);
        return true;
    }

    /**
     * Checks the log level (0–3); the stand-in writes no log.
     */
    public synchronized boolean NET_DVR_SetLogToFile(int level, String dir, boolean autoDelete) {
        if (!begin()) {
            return false;
        }
        if (level < 0 || level > 3) {
            return refuse(ERR_BAD_PARAMETER);
        }
        return true;
    }

    /**
     * Reads the settings file anew and, when address, port, user and password all match it,
     * fills info and returns a new user id; else -1.
     */
    public synchronized int NET_DVR_Login_V30(String ip, int port, String user, String password,
            NET_DVR_DEVICEINFO_V30 info) {
        if (!begin()) {
            return -1;
        }
        if (info == null) {
            return fail(ERR_BAD_PARAMETER);
        }
        Device device;
        try {
            device = readDevice();
        } catch (IOException e) {
            return fail(ERR_SETTINGS_UNREADABLE);
        }
        // Compares with the settings file instead of opening a connection, so a wrong address
        // fails at once, where the HikVision SDK tries to reach the device over the network.
        if (!device.address().equals(ip) || device.port() != port) {
            return fail(ERR_CONNECT_FAILED);
        }
        if (!device.user().equals(user) || !device.password().equals(password)) {
            return fail(ERR_BAD_LOGIN);
        }
        info.byChanNum = (byte) device.analogChannels();
        info.byStartChan = (byte) device.startChannel();
        info.byIPChanNum = (byte) (device.ipChannels() & 0xFF);
        info.byHighDChanNum = (byte) (device.ipChannels() >> 8);
        info.byStartDChan = (byte) device.startIpChannel();
        int userId = nextUserId++;
        users.put(userId, device);
        return userId;
    }

    /**
     * Opens a preview of a channel of the user's device; the callback gets no data and may be
     * null. Returns a new handle, or -1.
     */
    public synchronized int NET_DVR_RealPlay_V40(int userId, NET_DVR_PREVIEWINFO info,
            Object callback) {
        if (!begin()) {
            return -1;
        }
        Device device = users.get(userId);
        if (device == null) {
            return fail(ERR_BAD_USER_ID);
        }
        if (info == null || info.dwStreamType != 0 && info.dwStreamType != 1) {
            return fail(ERR_BAD_PARAMETER);
        }
        if (!device.hasChannel(info.lChannel)) {
            return fail(ERR_BAD_CHANNEL);
        }
        // No stream is opened: the handle records only channel and stream type, where the
        // HikVision SDK starts receiving video.
        int handle = nextHandle++;
        previews.put(handle, new Preview(info.lChannel, info.dwStreamType));
        return handle;
    }

    public synchronized boolean NET_DVR_StopRealPlay(int handle) {
        if (!begin()) {
            return false;
        }
        if (previews.remove(handle) == null) {
            return refuse(ERR_BAD_HANDLE);
        }
        return true;
    }

    /**
     * Returns the error of this thread's last call, ERR_NONE after a success.
     */
    public int NET_DVR_GetLastError() {
        return lastError.get();
    }

    /**
     * Opens a playback of a channel of the user's device; it needs the begin time strictly
     * before the end time. Returns a new handle, or -1.
     */
    public synchronized int NET_DVR_PlayBackByTime_V40(int userId, NET_DVR_VOD_PARA para) {
        if (!begin()) {
            return -1;
        }
        Device device = users.get(userId);
        if (device == null) {
            return fail(ERR_BAD_USER_ID);
        }
        if (para == null || para.struIDInfo == null || para.struBeginTime == null
                || para.struEndTime == null) {
            return fail(ERR_BAD_PARAMETER);
        }
        if (!device.hasChannel(para.struIDInfo.dwChannel)) {
            return fail(ERR_BAD_CHANNEL);
        }
        if (Arrays.compare(fields(para.struBeginTime), fields(para.struEndTime)) >= 0) {
            return fail(ERR_BAD_TIME_RANGE);
        }
        int handle = nextHandle++;
        playbacks.put(handle, new Playback(para.struIDInfo.dwChannel));
        return handle;
    }

    /**
     * Only command 1 (start) is known; in and out are not used.
     */
    public synchronized boolean NET_DVR_PlayBackControl_V40(int handle, int command, byte[] in,
            int inLen, Object out) {
        if (!begin()) {
            return false;
        }
        Playback playback = playbacks.get(handle);
        if (playback == null) {
            return refuse(ERR_BAD_HANDLE);
        }
        if (command != PLAY_START) {
            return refuse(ERR_BAD_PARAMETER);
        }
        // Only marks the playback as started; no video is played, unlike in the HikVision SDK.
        playback.started = true;
        return true;
    }

    /**
     * Returns the position out of 100; each call moves a started playback on by 10, up to 100.
     */
    public synchronized int NET_DVR_GetPlayBackPos(int handle) {
        if (!begin()) {
            return -1;
        }
        Playback playback = playbacks.get(handle);
        if (playback == null) {
            return fail(ERR_BAD_HANDLE);
        }
        if (playback.started) {
            playback.position = Math.min(playback.position + POSITION_STEP, 100);
        }
        return playback.position;
    }

    public synchronized boolean NET_DVR_StopPlayBack(int handle) {
        if (!begin()) {
            return false;
        }
        if (playbacks.remove(handle) == null) {
            return refuse(ERR_BAD_HANDLE);
        }
        return true;
    }

    /**
     * For inspection: the open previews as "channel:streamType" (0 main, 1 sub), oldest first.
     */
    public synchronized List<String> openPreviews() {
        // Not part of the HikVision SDK; it lets the tests see which previews the player left
        // open.
        List<String> list = new ArrayList<>();
        for (Preview preview : previews.values()) {
            list.add(preview.channel() + ":" + preview.streamType());
        }
        return list;
    }

    /**
     * For inspection: whether a playback of the channel was started and not yet stopped, even
     * if its position has reached 100.
     */
    public synchronized boolean isPlayingBack(int channel) {
        // Also absent from the HikVision SDK.
        for (Playback playback : playbacks.values()) {
            if (playback.channel == channel && playback.started) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a call: clears this thread's error, or sets it when NET_DVR_Init was not called.
     */
    private boolean begin() {
        lastError.set(initialised ? ERR_NONE : ERR_NOT_INITIALISED);
        return initialised;
    }

    private int fail(int error) {
        lastError.set(error);
        return -1;
    }

    private boolean refuse(int error) {
        lastError.set(error);
        return false;
    }

    private static int[] fields(NET_DVR_TIME time) {
        return new int[] {time.dwYear, time.dwMonth, time.dwDay, time.dwHour, time.dwMinute};
    }

    /**
     * Reads the device from the file named by DEVICE_PROPERTY; values are trimmed.
     */
    private static Device readDevice() throws IOException {
        Properties settings = new Properties();
        Path file = Path.of(System.getProperty(DEVICE_PROPERTY, DEFAULT_DEVICE_FILE));
        try (InputStream in = Files.newInputStream(file)) {
            settings.load(in);
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed " + file, e);
        }
        return new Device(text(settings, "address"), number(settings, "port", 0xFFFF),
                text(settings, "user"), text(settings, "password"),
                number(settings, "analogChannels", 0xFF), number(settings, "startChannel", 0xFF),
                number(settings, "ipChannels", 0xFFFF), number(settings, "startIpChannel", 0xFF));
    }

    private static String text(Properties settings, String key) throws IOException {
        String value = settings.getProperty(key);
        if (value == null) {
            throw new IOException("no " + key);
        }
        return value.trim();
    }

    private static int number(Properties settings, String key, int max) throws IOException {
        int value;
        try {
            value = Integer.parseInt(text(settings, key));
        } catch (NumberFormatException e) {
            throw new IOException(key + " is not a number", e);
        }
        if (value < 0 || value > max) {
            throw new IOException(key + " is out of range");
        }
        return value;
    }

    /**
     * The device as the settings file described it at login.
     */
    private record Device(String address, int port, String user, String password,
            int analogChannels, int startChannel, int ipChannels, int startIpChannel) {

        boolean hasChannel(int channel) {
            return channel >= startChannel && channel < startChannel + analogChannels
                    || channel >= startIpChannel && channel < startIpChannel + ipChannels;
        }
    }

    private record Preview(int channel, int streamType) {
    }

    private static final class Playback {

        final int channel;
        boolean started;
        int position;

        Playback(int channel) {
            this.channel = channel;
        }
    }
}
