/*
 * Scans the running app process and the device for integrity and configuration signals, and sends
 * each finding to the JavaScript side as a JSON row. A row reaches that side either through a poll
 * result or through "mlidar:signals" events from a ticker on a dedicated background thread. start
 * posts tickRunnable to that thread. Each tick calls collectAll, which runs only the detectors
 * whose event type is not yet in the shared emitted set and then records every new type, so each
 * type is reported once until start, stop or handleOnDestroy clears the set. poll runs the same
 * collection directly and consumes types from the same set, so whichever caller sees a type first
 * is the only one that reports it. Ticks repeat every five minutes until stop, destroy, or two
 * back-to-back ticks produce no rows, and each detector catches its own failures, logs a skip and
 * returns null.
 */
package com.belleto.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native signal scanner.
 *
 * Detectors:
 *   - DEBUGGER_ATTACH — Debug.isDebuggerConnected + app flags DEBUGGABLE
 *   - ROOT_DETECTION — checks common su binaries
 *   - MAGISK_DETECTION — magisk module paths + manager package
 *   - FRIDA_DETECTION — /proc/self/maps, /proc/self/status TracerPid, thread names
 *   - XPOSED_DETECTION — Xposed / LSPosed / EdXposed classnames + pkgs
 *   - DEV_OPTIONS_ENABLED — Settings.Global.DEVELOPMENT_SETTINGS_ENABLED
 *   - USB_DEBUG_ENABLED — Settings.Global.ADB_ENABLED / adb_wifi_enabled
 *   - SANDBOX_ESCAPE — bootloader state / selinux permissive
 *   - SIDELOAD_SOURCE — install source package not a known market
 *   - VPN_STATUS — VPN transport and tun/ppp/utun/ipsec interfaces
 *   - ACCESSIBILITY_ABUSE — enabled accessibility services
 *
 * Each event type is emitted at most once between start/stop calls.
 */
@CapacitorPlugin(name = "MlidarNative")
public class MlidarNativePlugin extends Plugin {

    /** First tick fires immediately; subsequent ticks are spaced by this. */
    private static final long FIRST_TICK_MS = 0L;
    private static final long SUBSEQUENT_TICK_MS = 5L * 60L * 1000L; // 5 min

    /** Stop ticking once this many consecutive ticks return zero signals. */
    private static final int QUIET_TICKS_BEFORE_STOP = 2;

    /**
     * Event types already emitted; cleared on start, stop and handleOnDestroy. Synchronized, since
     * poll on the plugin thread and the tick on the scanner thread share it.
     */
    private final Set<String> emitted = Collections.synchronizedSet(new HashSet<>());

    /**
     * Background thread whose looper runs every tick. It is created in load, then quit and nulled
     * in handleOnDestroy.
     */
    private HandlerThread scannerThread;
    /**
     * Posts tickRunnable onto scannerThread. It is null before load and after handleOnDestroy, and
     * start checks that to rebuild both.
     */
    private Handler handler;

    /**
     * Volatile because stop and handleOnDestroy write it outside the scanner thread, while the
     * tick on the scanner thread reads it to decide whether to reschedule.
     */
    private volatile boolean running = false;
    /**
     * Number of back-to-back ticks that produced no rows. It is reset by start, by stop and by any
     * tick that emits, and compared against QUIET_TICKS_BEFORE_STOP.
     */
    private int consecutiveQuietTicks = 0;

    /** Suspicious strings matched by checkFrida against mapped libraries and thread names. */
    private static final Pattern FRIDA_PATTERN =
        Pattern.compile("frida-agent|frida-gadget|FridaGadget|gum-js-loop|pool-frida|linjector|libsubstrate");

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void load() {
        // The thread must be started before getLooper is called, because a HandlerThread that is
        // not running returns no looper. The file reads and package lookups in every tick then run
        // at background priority.
        scannerThread = new HandlerThread("mLIDAR-scanner", Process.THREAD_PRIORITY_BACKGROUND);
        scannerThread.start();
        // Every Runnable posted through this handler runs serially on scannerThread, so two ticks
        // never overlap.
        handler = new Handler(scannerThread.getLooper());
    }

    /**
     * Tears down in a fixed order. It clears running so an in-flight tick will not reschedule,
     * removes pending ticks, quits the thread once already-queued work is done, and then nulls
     * both references so a later start rebuilds them through load.
     */
    @Override
    public void handleOnDestroy() {
        running = false;
        if (handler != null) handler.removeCallbacks(tickRunnable);
        if (scannerThread != null) {
            try { scannerThread.quitSafely(); } catch (Throwable ignored) {}
        }
        handler = null;
        scannerThread = null;
        emitted.clear();
    }

    // ── @PluginMethods ───────────────────────────────────────────────────────

    @PluginMethod
    public void start(PluginCall call) {
        // After handleOnDestroy both the handler and the thread are null, so start recreates them
        // here before posting anything.
        if (handler == null) load();
        // A start call while already running only resolves. It neither resets emitted nor posts a
        // second tick chain.
        if (!running) {
            running = true;
            emitted.clear();
            consecutiveQuietTicks = 0;
            // FIRST_TICK_MS is 0, so the first scan is queued immediately on the scanner thread.
            handler.postDelayed(tickRunnable, FIRST_TICK_MS);
        }
        call.resolve(); // no payload — rows fire via notifyListeners("mlidar:signals", ...)
    }

    /**
     * Cancels pending ticks and forgets every emitted type, so after a later start each type can
     * fire again. A tick that is already executing finishes its scan, then sees running false and
     * does not reschedule.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        running = false;
        if (handler != null) handler.removeCallbacks(tickRunnable);
        emitted.clear();
        consecutiveQuietTicks = 0;
        call.resolve();
    }

    /**
     * Runs one scan synchronously and returns its rows under the key "rows". It works whether or
     * not start was called, and it shares emitted with the ticker, so a type it returns will not
     * appear in a later tick event.
     */
    @PluginMethod
    public void poll(PluginCall call) {
        try {
            JSONArray rows = collectAll();
            JSObject out = new JSObject();
            out.put("rows", rows);
            call.resolve(out);
        } catch (Throwable t) {
            // A failed collection rejects the call with the throwable's message, which can be
            // null.
            call.reject(t.getMessage());
        }
    }

    // ── Ticker ───────────────────────────────────────────────────────────────

    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            boolean quiet;
            try {
                // Each tick runs the same consume-once collection as poll. An empty array means
                // that none of the still-unreported detectors found anything.
                JSONArray rows = collectAll();
                if (rows.length() > 0) {
                    JSObject payload = new JSObject();
                    payload.put("rows", rows);
                    notifyListeners("mlidar:signals", payload);
                    quiet = false;
                } else {
                    quiet = true;
                }
            } catch (Throwable e) {
                // Never let the ticker die silently.
                Log.w("mLIDAR", "tick failed", e);
                // A thrown scan counts as quiet, so two failing ticks in a row also end the chain.
                quiet = true;
            }
            // Checked after the scan, so a stop or destroy that lands during collection ends the
            // chain here without touching the quiet counter or posting another tick.
            if (!running) return;
            consecutiveQuietTicks = quiet ? consecutiveQuietTicks + 1 : 0;
            // Example with QUIET_TICKS_BEFORE_STOP at 2: the tick at 0 emits rows and leaves the
            // count at 0, the tick at +5 min is empty and sets it to 1, and the tick at +10 min is
            // empty and sets it to 2, which stops the chain. Because reported types are skipped
            // afterwards, a device whose state does not change goes quiet after its first report.
            if (consecutiveQuietTicks >= QUIET_TICKS_BEFORE_STOP) {
                Log.d("mLIDAR", "posture stable; stopping tick.");
                // Clearing running here lets a later start call pass its !running test and begin a
                // new chain, with emitted and the counter reset.
                running = false;
                return;
            }
            if (handler != null) {
                // handler is null once handleOnDestroy has run, and the tick then ends without
                // rescheduling. A tick that a stop and start posted meanwhile is dropped, so one
                // chain runs.
                handler.removeCallbacks(this);
                // SUBSEQUENT_TICK_MS is 5 × 60 × 1000 = 300000 ms between scans.
                handler.postDelayed(this, SUBSEQUENT_TICK_MS);
            }
        }
    };

    // ── Collection ───────────────────────────────────────────────────────────

    /** Run every detector once, dedupe, serialize. */
    private JSONArray collectAll() throws JSONException {
        // Each detector runs only while its type is absent from emitted, so a type that has
        // already been consumed costs no work on later ticks. Rows come out in the order the
        // detectors are called here.
        Context ctx = getContext();
        List<Signal> raw = new ArrayList<>();
        if (!emitted.contains("DEBUGGER_ATTACH"))     addIfNotNull(raw, checkDebugger(ctx));
        if (!emitted.contains("ROOT_DETECTION"))      addIfNotNull(raw, checkRootBinary());
        if (!emitted.contains("MAGISK_DETECTION"))    addIfNotNull(raw, checkMagisk(ctx));
        if (!emitted.contains("XPOSED_DETECTION"))    addIfNotNull(raw, checkXposed(ctx));
        if (!emitted.contains("FRIDA_DETECTION"))     addIfNotNull(raw, checkFrida());
        // checkBootloader and checkSELinux both report SANDBOX_ESCAPE. The inner check looks only
        // at emitted, which nothing has changed yet during this pass, so both signals can end up
        // in raw together.
        if (!emitted.contains("SANDBOX_ESCAPE")) {
            addIfNotNull(raw, checkBootloader());
            if (!emitted.contains("SANDBOX_ESCAPE")) addIfNotNull(raw, checkSELinux());
        }
        if (!emitted.contains("SIDELOAD_SOURCE"))     addIfNotNull(raw, checkInstallerSource(ctx));
        if (!emitted.contains("DEV_OPTIONS_ENABLED")) addIfNotNull(raw, checkDevOptions(ctx));
        if (!emitted.contains("USB_DEBUG_ENABLED"))   addIfNotNull(raw, checkAdb(ctx));
        if (!emitted.contains("VPN_STATUS"))          addIfNotNull(raw, checkVpn(ctx));
        if (!emitted.contains("ACCESSIBILITY_ABUSE")) addIfNotNull(raw, checkAccessibilityAbuse(ctx));

        JSONArray rows = new JSONArray();
        // Example: an unlocked bootloader and permissive SELinux in one pass produce two
        // SANDBOX_ESCAPE signals. The bootloader one comes first and is added, emitted.add returns
        // false for the SELinux one, and a single row results.
        for (Signal s : raw) {
            // Consume-once: the first signal of this type fires, then it stays
            // in `emitted` until the next start/stop or handleOnDestroy.
            if (!emitted.add(s.eventType)) continue;
            rows.put(s.toJson());
        }
        return rows;
    }

    /**
     * A detector returns null both when it finds nothing and when it caught a failure, and either
     * way no signal is added.
     */
    private void addIfNotNull(List<Signal> out, Signal s) {
        if (s != null) out.add(s);
    }

    // ── DEBUGGER_ATTACH ──────────────────────────────────────────────────────
    // Triggers when EITHER a live debugger is attached to this process OR the
    // app was built with the DEBUGGABLE flag.
    private static Signal checkDebugger(Context ctx) {
        // waitingForDebugger also counts as attached. raw records both flags separately, so a
        // consumer can tell a live debugger from a debuggable build.
        try {
            boolean attached = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
            ApplicationInfo info = ctx.getApplicationInfo();
            boolean debuggableFlag = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // Example: a build without the flag and with no debugger gives false and false and
            // returns null. A debuggable build alone gives attached false and debuggable_flag
            // true, and it still fires.
            if (!attached && !debuggableFlag) return null;
            JSONObject raw = new JSONObject();
            raw.put("attached", attached);
            raw.put("debuggable_flag", debuggableFlag);
            return new Signal(
                "DEBUGGER_ATTACH",
                "elevated",
                "A debugger is attached to the app process or the app runs with the debuggable flag.",
                null,
                raw
            );
        } catch (Throwable t) {
            logSkip("checkDebugger", t);
            return null;
        }
    }

    // ── ROOT_DETECTION ───────────────────────────────────────────────────────
    private static final String[] SU_PATHS = {
        "/system/xbin/su", "/system/bin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/su/bin/su"
    };

    /**
     * Probes SU_PATHS in array order and reports only the first path that exists. A failure while
     * probing is logged and yields null, the same as finding nothing.
     */
    private static Signal checkRootBinary() {
        try {
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    JSONObject raw = new JSONObject();
                    raw.put("su_path", path);
                    return new Signal(
                        "ROOT_DETECTION",
                        "elevated",
                        "This device is rooted — an su binary is present at " + path + ".",
                        null,
                        raw
                    );
                }
            }
        } catch (Throwable t) {
            logSkip("checkRootBinary", t);
        }
        return null;
    }

    // ── MAGISK_DETECTION ─────────────────────────────────────────────────────
    // Two triggers, evaluated in order:
    //   1. Canonical Magisk filesystem paths.
    //   2. Explicit Magisk-manager package list.
    private static Signal checkMagisk(Context ctx) {
        // Filesystem paths are checked before packages, and the first hit returns. Only the
        // package branch sets packageName, so only those rows carry a non-null package_name.
        try {
            String[] paths = {
                "/sbin/.magisk",
                "/data/adb/magisk",
                "/data/adb/modules",
                "/system/etc/init/magisk.rc"
            };
            for (String p : paths) {
                if (new File(p).exists()) {
                    JSONObject raw = new JSONObject();
                    raw.put("magisk_path", p);
                    return new Signal(
                        "MAGISK_DETECTION",
                        "elevated",
                        "Magisk (systemless root) is installed on this device.",
                        null,
                        raw
                    );
                }
            }
            String[] pkgs = {
                "com.topjohnwu.magisk",
                "com.topjohnwu.magisk.stub",
                "io.github.huskydg.magisk"
            };
            PackageManager pm = ctx.getPackageManager();
            for (String pkg : pkgs) {
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent. The
                    // inner catch swallows it so the loop moves on to the next name.
                    pm.getPackageInfo(pkg, 0);
                    JSONObject raw = new JSONObject();
                    raw.put("magisk_pkg", pkg);
                    return new Signal(
                        "MAGISK_DETECTION",
                        "elevated",
                        "Magisk manager (" + pkg + ") is installed.",
                        pkg,
                        raw
                    );
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        } catch (Throwable t) {
            logSkip("checkMagisk", t);
        }
        return null;
    }

    // ── XPOSED_DETECTION ─────────────────────────────────────────────────────
    private static Signal checkXposed(Context ctx) {
        try {
            String[] classes = {
                "de.robv.android.xposed.XposedBridge",
                "de.robv.android.xposed.XposedHelpers",
                "de.robv.android.xposed.XposedInit"
            };
            for (String cls : classes) {
                try {
                    // Class.forName succeeding means the class can be loaded from this process.
                    // ClassNotFoundException moves on to the next name, and the package lookups
                    // run only when none of the classes load.
                    Class.forName(cls);
                    JSONObject raw = new JSONObject();
                    raw.put("xposed_class", cls);
                    return new Signal(
                        "XPOSED_DETECTION",
                        "elevated",
                        "The Xposed / LSPosed / EdXposed framework is present on this device.",
                        null,
                        raw
                    );
                } catch (ClassNotFoundException ignored) {}
            }
            String[] pkgs = {
                "de.robv.android.xposed.installer",
                "org.meowcat.edxposed.manager",
                "org.lsposed.manager"
            };
            PackageManager pm = ctx.getPackageManager();
            for (String pkg : pkgs) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    JSONObject raw = new JSONObject();
                    raw.put("xposed_pkg", pkg);
                    return new Signal(
                        "XPOSED_DETECTION",
                        "elevated",
                        "An Xposed/LSPosed manager (" + pkg + ") is installed.",
                        pkg,
                        raw
                    );
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        } catch (Throwable t) {
            logSkip("checkXposed", t);
        }
        return null;
    }

    // ── FRIDA_DETECTION ──────────────────────────────────────────────────────
    // Scans /proc/self/maps for injected libraries, /proc/self/status for an
    // attached tracer, and /proc/self/task thread names for hook threads.
    private static Signal checkFrida() {
        // /proc/self/maps
        try {
            // Read line by line with a 65536-character buffer, and each line is searched with
            // find, so a match anywhere in it, such as inside a mapped library path, counts. Each
            // of the three stages has its own try, so an unreadable maps file still lets the
            // tracer and thread stages run.
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"), 65536)) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (FRIDA_PATTERN.matcher(line).find()) {
                        JSONObject raw = new JSONObject();
                        raw.put("frida_line", line);
                        return new Signal(
                            "FRIDA_DETECTION",
                            "critical",
                            "Frida instrumentation is running inside this app — a hook library is mapped in memory.",
                            null,
                            raw
                        );
                    }
                }
            }
        } catch (Throwable t) {
            logSkip("checkFrida.maps", t);
        }

        // /proc/self/status TracerPid
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // Example: a line "TracerPid:\t0" trims to "0" and is ignored, while any other
                    // value, such as "1234", is reported as the tracer.
                    String tracer = line.substring("TracerPid:".length()).trim();
                    if (!"0".equals(tracer)) {
                        JSONObject raw = new JSONObject();
                        raw.put("tracer_pid", tracer);
                        return new Signal(
                            "FRIDA_DETECTION",
                            "critical",
                            "A tracer process (TracerPid=" + tracer + ") is attached to this app — typically Frida-server, ptrace, or a memory hooking framework.",
                            null,
                            raw
                        );
                    }
                    // The scan stops at the first TracerPid line, so only that line's value is
                    // considered.
                    break;
                }
            }
        } catch (Throwable t) {
            logSkip("checkFrida.tracer", t);
        }

        // /proc/self/task/<tid>/comm thread names
        try {
            File taskRoot = new File("/proc/self/task");
            // listFiles returns null when the directory cannot be listed, which skips this stage.
            File[] tids = taskRoot.listFiles();
            if (tids != null) {
                int maxScan = 200;
                int scanned = 0;
                for (File tid : tids) {
                    // Post-increment means entries 0 through 199 are read and the 201st entry
                    // breaks the loop, capping the stage at 200 threads.
                    if (scanned++ >= maxScan) break;
                    // Each thread's comm file holds its name on one line. A read failure affects
                    // only that thread.
                    try (BufferedReader br = new BufferedReader(new FileReader(new File(tid, "comm")))) {
                        String name = br.readLine();
                        if (name != null && FRIDA_PATTERN.matcher(name.trim()).find()) {
                            JSONObject raw = new JSONObject();
                            raw.put("frida_thread", name.trim());
                            return new Signal(
                                "FRIDA_DETECTION",
                                "critical",
                                "Frida instrumentation is running — a hook thread (" + name.trim() + ") is active in this app.",
                                null,
                                raw
                            );
                        }
                    } catch (Throwable ignored) {
                        // Unreadable thread entry; move on to the next one.
                    }
                }
            }
        } catch (Throwable t) {
            logSkip("checkFrida", t);
        }
        return null;
    }

    // ── SANDBOX_ESCAPE ───────────────────────────────────────────────────────
    // Bootloader / verified-boot state is checked first, SELinux second; any
    // one of them fires SANDBOX_ESCAPE.
    private static Signal checkBootloader() {
        try {
            // sysprop returns null when the reflective read fails, and null makes both tests below
            // false.
            String locked = sysprop("ro.boot.flash.locked");
            String vbState = sysprop("ro.boot.verifiedbootstate");
            // Only an exact "0" counts as unlocked. A missing value or any other value does not.
            boolean flashUnlocked = "0".equals(locked);
            // Example: "orange" fires, "GREEN" does not because the comparison ignores case, and
            // an empty or missing value is ignored.
            boolean vbNotGreen = vbState != null && !"green".equalsIgnoreCase(vbState)
                && !vbState.isEmpty();
            if (!flashUnlocked && !vbNotGreen) return null;
            JSONObject raw = new JSONObject();
            // Only properties that were actually read go into raw, so raw can hold one key or
            // both.
            if (locked != null) raw.put("flash_locked", locked);
            if (vbState != null) raw.put("verified_boot_state", vbState);
            return new Signal(
                "SANDBOX_ESCAPE",
                "elevated",
                "This device's bootloader is unlocked or verified-boot is not GREEN — custom firmware / kernel manipulation is possible.",
                null,
                raw
            );
        } catch (Throwable t) {
            logSkip("checkBootloader", t);
            return null;
        }
    }

    private static Signal checkSELinux() {
        // The enforce file holds one line. Any trimmed value other than "1", such as "0", fires,
        // and a missing or unreadable file throws and is logged as a skip.
        try (BufferedReader br = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"))) {
            String v = br.readLine();
            if (v != null && !"1".equals(v.trim())) {
                JSONObject raw = new JSONObject();
                raw.put("selinux_enforce", v.trim());
                return new Signal(
                    "SANDBOX_ESCAPE",
                    "elevated",
                    "SELinux is not enforcing on this device — kernel isolation between apps is weakened.",
                    null,
                    raw
                );
            }
        } catch (Throwable t) {
            logSkip("checkSELinux", t);
        }
        return null;
    }

    // ── SIDELOAD_SOURCE ──────────────────────────────────────────────────────
    private static final Set<String> KNOWN_INSTALLERS;
    static {
        // Installer package names that count as known. The set is filled once when the class loads
        // and only read after that.
        Set<String> s = new HashSet<>();
        s.add("com.android.vending");
        s.add("com.amazon.venezia");
        s.add("com.sec.android.app.samsungapps");
        s.add("com.huawei.appmarket");
        s.add("org.fdroid.fdroid");
        s.add("com.aurora.store");
        KNOWN_INSTALLERS = s;
    }

    private static Signal checkInstallerSource(Context ctx) {
        try {
            String pkg = ctx.getPackageName();
            PackageManager pm = ctx.getPackageManager();
            String source;
            // From API 30 the installer comes from InstallSourceInfo; older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.content.pm.InstallSourceInfo si = pm.getInstallSourceInfo(pkg);
                source = si.getInstallingPackageName();
            } else {
                source = pm.getInstallerPackageName(pkg);
            }
            // A null, empty or unlisted installer all fire. When the installer is unknown, raw
            // stores the text "null" rather than JSON null.
            if (source == null || source.isEmpty() || !KNOWN_INSTALLERS.contains(source)) {
                JSONObject raw = new JSONObject();
                raw.put("installer", source == null ? "null" : source);
                return new Signal(
                    "SIDELOAD_SOURCE",
                    "warning",
                    "belleTo was installed outside a known app store (installer: "
                        + (source == null ? "unknown" : source) + "). Sideloaded apps can carry tampered signing certificates.",
                    null,
                    raw
                );
            }
        } catch (Throwable t) {
            logSkip("checkInstallerSource", t);
        }
        return null;
    }

    // ── DEV_OPTIONS_ENABLED ──────────────────────────────────────────────────
    private static Signal checkDevOptions(Context ctx) {
        try {
            // Defaults to 0 when the setting is absent, and only exactly 1 fires. No raw object is
            // passed, so the row's raw becomes an empty object.
            int v = Settings.Global.getInt(ctx.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            if (v == 1) {
                return new Signal(
                    "DEV_OPTIONS_ENABLED",
                    "warning",
                    "Developer options are enabled — many attack surfaces (ADB, mock location, USB tethering) are exposed.",
                    null,
                    null
                );
            }
        } catch (Throwable t) {
            logSkip("checkDevOptions", t);
        }
        return null;
    }

    // ── USB_DEBUG_ENABLED ────────────────────────────────────────────────────
    // One USB_DEBUG_ENABLED row whether ADB is exposed over a USB cable
    // (adb_enabled) or over WiFi (adb_wifi_enabled, API 30+).
    private static Signal checkAdb(Context ctx) {
        try {
            // A missing setting reads as 0, meaning disabled.
            int wired = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            int wifi = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // The wireless setting is read by its string key. Any failure leaves wifi at
                    // 0, so the wired value alone decides.
                    wifi = Settings.Global.getInt(ctx.getContentResolver(), "adb_wifi_enabled", 0);
                } catch (Throwable ignored) {}
            }
            // Example: wired 1 with wifi 0 passes and yields "warning". Wired 0 with wifi 1, and
            // wired 1 with wifi 1, both yield "elevated".
            if (wired != 1 && wifi != 1) return null;
            JSONObject raw = new JSONObject();
            raw.put("adb", wired);
            raw.put("adb_wifi", wifi);
            // Severity is "elevated" whenever wireless debugging is on,
            // "warning" for the USB-cable-only case.
            String severity = (wifi == 1) ? "elevated" : "warning";
            String details = wifi == 1
                ? "Wireless ADB is enabled — a remote attacker on your WiFi can run commands on this device."
                : "USB debugging (ADB) is enabled — anyone with a cable can dump / modify the device.";
            return new Signal(
                "USB_DEBUG_ENABLED",
                severity,
                details,
                null,
                raw
            );
        } catch (Throwable t) {
            logSkip("checkAdb", t);
        }
        return null;
    }

    // ── VPN_STATUS ───────────────────────────────────────────────────────────
    private static Signal checkVpn(Context ctx) {
        try {
            // The capability check runs first and returns on the first network with TRANSPORT_VPN,
            // carrying no raw data. Interfaces are inspected only when no such network is found or
            // the manager is null.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return new Signal(
                            "VPN_STATUS",
                            "info",
                            "A VPN tunnel is active on this device.",
                            null,
                            null
                        );
                    }
                }
            }
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                // Only interfaces that are up count. They are matched by name prefix, and the
                // first match is reported with its name in raw.
                if (!ni.isUp()) continue;
                String name = ni.getName();
                if (name == null) continue;
                if (name.startsWith("tun") || name.startsWith("utun")
                    || name.startsWith("ppp") || name.startsWith("ipsec")) {
                    JSONObject raw = new JSONObject();
                    raw.put("iface", name);
                    return new Signal(
                        "VPN_STATUS",
                        "info",
                        "A VPN interface (" + name + ") is up on this device.",
                        null,
                        raw
                    );
                }
            }
        } catch (Throwable t) {
            logSkip("checkVpn", t);
        }
        return null;
    }

    // ── ACCESSIBILITY_ABUSE ──────────────────────────────────────────────────
    // Lists every accessibility service currently enabled on the device via
    // Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES. Emits ONE signal with the
    // count in the details string; severity is "elevated" from three services
    // on, "warning" below that.
    private static Signal checkAccessibilityAbuse(Context ctx) {
        try {
            String enabled = Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );
            // A null or empty setting means no enabled services, and no signal is produced.
            if (enabled == null || enabled.isEmpty()) return null;
            // The setting is a colon-separated list. Example: "a/.X::b/.Y" splits into three
            // pieces, the empty one is dropped, and the two remaining names give "warning"; a
            // third name would make it "elevated".
            String[] parts = enabled.split(":");
            JSONArray names = new JSONArray();
            for (String p : parts) {
                String trimmed = p.trim();
                if (!trimmed.isEmpty()) names.put(trimmed);
            }
            // Catches values made only of separators or blanks, such as ":", which produce no
            // names after trimming.
            if (names.length() == 0) return null;
            JSONObject raw = new JSONObject();
            raw.put("services", names);
            String severity = names.length() >= 3 ? "elevated" : "warning";
            return new Signal(
                "ACCESSIBILITY_ABUSE",
                severity,
                names.length() + " accessibility service(s) are enabled on this device. "
                    + "Malicious apps that hold this permission can read every screen and every keystroke — "
                    + "confirm every entry is a tool you trust.",
                null,
                raw
            );
        } catch (Throwable t) {
            logSkip("checkAccessibilityAbuse", t);
            return null;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Logs WHICH check was skipped in logcat. */
    private static void logSkip(String name, Throwable t) {
        // Only the throwable's simple class name is logged, not its message or stack trace.
        Log.d("mLIDAR", name + " skipped: " + t.getClass().getSimpleName());
    }

    /** Read an Android system property via reflection on android.os.SystemProperties. */
    private static String sysprop(String key) {
        try {
            // Reflective access to the platform property class. Any failure, including the class
            // or method being unavailable, returns null instead of throwing.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object value = sp.getMethod("get", String.class).invoke(null, key);
            // The reflective call returns Object, so the value is turned into text with toString.
            return value == null ? null : value.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Wrapper for a single signal emission. */
    private static class Signal {
        /**
         * Key used for deduplication in emitted and written as event_type.
         */
        final String eventType;
        final String severity;
        final String details;
        /**
         * Set only by the package-based branches of checkMagisk and checkXposed. Every other
         * detector passes null.
         */
        final String packageName;
        /**
         * Can be null for detectors with no extra data. toJson replaces it with an empty object.
         */
        final JSONObject raw;
        Signal(String eventType, String severity, String details, String packageName, JSONObject raw) {
            this.eventType = eventType;
            this.severity = severity;
            this.details = details;
            this.packageName = packageName;
            this.raw = raw;
        }
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("event_type", eventType);
            o.put("severity", severity);
            // Missing values become JSON null and an empty object, so every row carries the same
            // five keys.
            o.put("package_name", packageName == null ? JSONObject.NULL : packageName);
            o.put("details", details);
            o.put("raw", raw == null ? new JSONObject() : raw);
            return o;
        }
    }
}
