/*
 * Scores the device for signs of root access. check() runs a fixed series of probes, and each
 * probe that fires adds weighted points and a reason tag. The device is reported rooted once the
 * total reaches 4. The helpers read files, look up packages, read properties through getprop and
 * run commands with a timeout. Each helper turns its own errors into false or "", so one failing
 * probe does not stop the rest. An exception that escapes inside check() skips the remaining
 * probes, keeps the points counted so far and adds an "exception:" tag. Result carries the
 * verdict, the total score and the tags in the order they were found.
 */
package com.cocos.game;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RootChecker {

    private RootChecker() {}

    public static final class Result {
        public final boolean rooted;
        public final int score;
        public final List<String> reasons;

        public Result(boolean rooted, int score, List<String> reasons) {
            this.rooted = rooted;
            this.score = score;
            this.reasons = reasons;
        }
    }

    /**
     * Starts up to five processes (two getprop, getenforce, which, su), each stopped if still
     * running after 300 ms. Run it off the main thread. A null pm skips only the package checks.
     */
    public static Result check(PackageManager pm) {
        List<String> reasons = new ArrayList<>();
        int score = 0;

        try {
            // 1) build tags
            String tags = Build.TAGS;
            // A build signed with test keys adds 2 points, which alone is below the threshold.
            if (tags != null && tags.contains("test-keys")) {
                score += 2;
                reasons.add("build_tags:test-keys");
            }

            // 2) su 路径
            String[] suCandidates = new String[] {
                "/system/bin/su",
                "/system/xbin/su",
                "/system/bin/failsafe/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/local/su",
                "/data/local/bin/su",
                "/data/local/xbin/su"
            };
            // Each su path found adds 3 separately, so two su binaries give 6 points and reach the
            // rooted verdict by themselves.
            for (String p : suCandidates) {
                if (fileExists(p)) {
                    score += 3;
                    reasons.add("file_exists:" + p);
                }
            }

            // 3) Magisk 常见路径
            String[] magiskCandidates = new String[] {
                "/sbin/magisk",
                "/data/adb/magisk",
                "/data/adb/magisk.db",
                "/data/adb/modules",
                "/data/adb/magisk.img"
            };
            for (String p : magiskCandidates) {
                if (fileExists(p)) {
                    score += 2;
                    reasons.add("magisk_path:" + p);
                }
            }

            // 4) 常见 root 管理应用 APK 路径
            String[] apkCandidates = new String[] {
                "/system/app/Superuser.apk",
                "/system/app/SuperSU.apk",
                "/system/app/Magisk.apk"
            };
            for (String p : apkCandidates) {
                if (fileExists(p)) {
                    score += 2;
                    reasons.add("apk_path:" + p);
                }
            }

            // 5) 常见 root / hook 管理应用 package
            String[] pkgCandidates = new String[] {
                "com.topjohnwu.magisk",
                "eu.chainfire.supersu",
                "com.noshufou.android.su",
                "com.koushikdutta.superuser",
                "me.phh.superuser",
                "de.robv.android.xposed.installer",
                "org.lsposed.manager",
                "com.saurik.substrate"
            };
            if (pm != null) {
                for (String pkg : pkgCandidates) {
                    // Each installed package adds 2, so two matches reach the threshold.
                    if (isPackageInstalledSafe(pm, pkg)) {
                        score += 2;
                        reasons.add("pkg:" + pkg);
                    }
                }
            }

            // 6) 读取关键系统属性
            String roDebuggable = getProp("ro.debuggable");
            // getProp returns a trimmed value, so an exact match with "1" works even when the
            // output ends in whitespace.
            if ("1".equals(roDebuggable)) {
                score += 3;
                reasons.add("prop:ro.debuggable=1");
            }
            String roSecure = getProp("ro.secure");
            if ("0".equals(roSecure)) {
                score += 3;
                reasons.add("prop:ro.secure=0");
            }

            // 7) 系统分区是否以 rw 挂载
            if (hasRwSystemMount()) {
                score += 2;
                reasons.add("mount:rw_system");
            }

            // 8) SELinux permissive（弱信号）
            String enforce = readFirstLine("/sys/fs/selinux/enforce");
            // "0" in the enforce file means permissive. An unreadable file gives "", which falls
            // through to getenforce. There, any non-empty output other than "Enforcing" in any
            // case, such as "Permissive", adds 1.
            if ("0".equals(enforce)) {
                score += 1;
                reasons.add("selinux:permissive");
            } else {
                // 文件未显示 permissive 时，再用 getenforce 检查
                String ge = runCommandForFirstLine(new String[] {"getenforce"});
                if (!TextUtils.isEmpty(ge) && !"Enforcing".equalsIgnoreCase(ge.trim())) {
                    score += 1;
                    reasons.add("getenforce:" + ge);
                }
            }

            // 9) which su
            String whichSu = runCommandForFirstLine(new String[] {"/system/xbin/which", "su"});
            // Any output from which means su was found on the path.
            if (!TextUtils.isEmpty(whichSu)) {
                score += 2;
                reasons.add("which_su:" + whichSu);
            }

            // 10) 直接尝试执行 su -c id
            String suId = runCommandForFirstLine(new String[] {"su", "-c", "id"});
            // Only non-empty output counts. uid=0 gives 4 points, which meets the threshold alone;
            // any other output gives 1.
            if (!TextUtils.isEmpty(suId)) {
                // 输出包含 uid=0 时，基本可判定
                if (suId.contains("uid=0")) {
                    score += 4;
                    reasons.add("su_id_uid0");
                } else {
                    score += 1;
                    reasons.add("su_exec:" + suId);
                }
            }
        } catch (Exception e) {
            reasons.add("exception:" + e.getClass().getSimpleName());
        }

        // For example, one su file (3) plus permissive SELinux (1) makes 4 and counts as rooted,
        // while test-keys alone (2) does not.
        boolean rooted = score >= 4; // 阈值
        return new Result(rooted, score, reasons);
    }

    /**
     * Any exception, such as being denied access, counts as absent.
     */
    private static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 读取系统属性值
     * @param key 属性键名
     * @return 属性值，如果不可读则返回空字符串
     */
    private static String getProp(String key) {
        // An empty key returns "" without starting a process.
        if (TextUtils.isEmpty(key)) return "";
        String out = runCommandForFirstLine(new String[] {"getprop", key});
        return out != null ? out.trim() : "";
    }

    private static boolean hasRwSystemMount() {
        String content = "";
        try (InputStream is = new FileInputStream("/proc/mounts");
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            int guard = 0;
            // At most 200 lines are kept, because the guard is tested after readLine; mounts
            // listed beyond that are not considered.
            while ((line = br.readLine()) != null && guard++ < 200) {
                sb.append(line).append('\n');
            }
            content = sb.toString();
        } catch (Exception ignored) {
            return false;
        }

        if (TextUtils.isEmpty(content)) return false;

        // 粗略查找 /system、/vendor、/product 所在挂载行，判断 rw
        // 常见行形如：/dev/block/... /system ext4 rw,seclabel ...
        String[] keys = new String[] {" /system ", " /vendor ", " /product "};
        for (String k : keys) {
            // Only the first occurrence of each key is checked. The spaces around each key match
            // the whole mount-point field, so "/system_ext" is not taken for "/system".
            int idx = content.indexOf(k);
            if (idx >= 0) {
                // The found line starts at the preceding newline, or at 0 when there is none, so
                // it may begin with '\n'; the contains checks below are unaffected.
                int lineStart = Math.max(0, content.lastIndexOf('\n', idx));
                int lineEnd = content.indexOf('\n', idx);
                if (lineEnd < 0) lineEnd = content.length();
                String line = content.substring(lineStart, lineEnd);
                // Matches rw at the start of the options field (" rw,"), after another option
                // (",rw") or in parentheses.
                if (line.contains(" rw,") || line.contains("(rw") || line.contains(",rw")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception, including the one raised for an unknown package, counts as not installed.
     */
    private static boolean isPackageInstalledSafe(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 读取文件的第一行内容
     * @param path 文件路径
     * @return 第一行内容（去除首尾空格），如果失败则返回空字符串
     */
    private static String readFirstLine(String path) {
        // A missing or unreadable file gives "".
        try (InputStream is = new FileInputStream(path);
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line = br.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 执行命令并返回第一行输出
     * @param cmd 命令和参数数组
     * @return 命令输出的第一行，如果失败则返回空字符串
     */
    private static String runCommandForFirstLine(String[] cmd) {
        Process p = null;
        try {
            // The command is run without a shell, so a binary not found on the path throws here
            // and the result is "".
            p = Runtime.getRuntime().exec(cmd);
            boolean finished = false;
            // Waits up to 300 ms for the command to exit. Below API 26, which lacks a timed
            // waitFor, this polls its exit value instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // If the wait is interrupted, finished stays false and the process is
                    // destroyed below.
                    finished = p.waitFor(300, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {}
            } else {
                // 30 polls of 10 ms give about the same 300 ms limit; exitValue throws while the
                // process is still running.
                for (int i = 0; i < 30 && !finished; i++) {
                    try { p.exitValue(); finished = true; } catch (IllegalThreadStateException e) { Thread.sleep(10); }
                }
            }
            if (!finished) {
                // 避免卡住很久: a command still running, such as su waiting for a grant, is
                // stopped before reading, so readLine can't block; its output then counts as empty.
                try { p.destroy(); } catch (Exception ignored) {}
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                return line == null ? "" : line.trim();
            }
        } catch (Exception ignored) {
            return "";
        } finally {
            // Runs on every path, including a normal exit or a caught exception, so no process is
            // left behind.
            if (p != null) {
                try { p.destroy(); } catch (Exception ignored) {}
            }
        }
    }
}
