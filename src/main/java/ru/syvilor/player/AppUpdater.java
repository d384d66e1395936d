/*
 * Checks a server endpoint for a newer build of this app, asks the user, downloads the APK with
 * size, free-space and SHA-256 checks, confirms its signature matches the installed app, and then
 * opens the system installer. checkForUpdate fetches version JSON on a bounded background executor
 * and posts showUpdatePrompt to the main thread. The prompt's button calls downloadAndInstall,
 * which streams to a temp file, renames it into the provider's update file and posts
 * launchInstaller. Where installs from this app are not yet allowed, launchInstaller parks the
 * file until onActivityResume runs. The volatile shutdown flag and the transfers set let shutdown
 * stop work and close open connections.
 */
package ru.syvilor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public final class AppUpdater {

    private final Activity activity;
    private final PlayerPrefs prefs;
    /**
     * Checks and downloads run here; when the executor refuses a task, submit runs the caller's
     * rejected callback instead of throwing.
     */
    private final ThreadPoolExecutor executor = BoundedExecutors.create("app-updater", 1, 4);
    /**
     * A concurrent set, because worker threads add and remove their transfers while shutdown
     * iterates it from another thread to close them.
     */
    private final Set<HttpTransfer> transfers = ConcurrentHashMap.newKeySet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because worker threads and posted main-thread callbacks read it while shutdown
     * writes it; once set, no code here clears it.
     */
    private volatile boolean shutdown = false;
    /**
     * Set by launchInstaller when install permission is missing and consumed by onActivityResume;
     * the dialog callbacks and the resume handler update it together with
     * awaitingInstallPermission.
     */
    private File pendingInstallFile = null;
    private boolean awaitingInstallPermission = false;

    public AppUpdater(Activity activity, PlayerPrefs prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * From API 28 on, the long version code is cast to int. Any failure returns 0, so any positive
     * remote code then counts as newer.
     */
    public int currentVersionCode() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    public String currentVersionName() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "1.0";
        } catch (Exception ignored) {
            return "1.0";
        }
    }

    /**
     * isManual decides whether outcomes are reported by toast; automatic checks stay silent on
     * every failure or no-update case, and they respect snoozes.
     */
    public void checkForUpdate(boolean isManual) {
        if (shutdown) return;
        final int currentCode = currentVersionCode();

        String baseUrl = prefs.getServerUrl();
        final String apiUrl = baseUrl + "/api/player/version";
        // Any update file left from an earlier run is deleted on the calling thread before the
        // request is queued.
        final File cachedFile = ApkUpdateProvider.getUpdateFile(activity);
        if (cachedFile.exists()) {
            cachedFile.delete();
        }

        submit(new Runnable() {
            @Override public void run() {
                HttpTransfer transfer = new HttpTransfer(20_000L);
                // Registered before connecting so shutdown can close this transfer while the
                // request is still blocked.
                transfers.add(transfer);
                HttpURLConnection c = null;
                try {
                    // Checked again because the task may have waited in the queue while shutdown
                    // ran.
                    if (shutdown) return;
                    c = (HttpURLConnection) new URL(apiUrl).openConnection();
                    transfer.attach(c);
                    c.setRequestMethod("GET");
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(10000);
                    c.setUseCaches(false);
                    c.setRequestProperty("User-Agent", ApiClient.USER_AGENT);

                    int code = c.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The body is read through the transfer with a 262,144 cap, so an
                        // oversized response fails into the catch block instead of being parsed.
                        String json = HttpTransfer.readUtf8(c, c.getInputStream(),
                                262_144, transfer, 10_000);
                        JSONObject obj = new JSONObject(json);
                        boolean ok = obj.optBoolean("ok", false);
                        // A response with ok false, or with no ok field, counts as "no update".
                        if (!ok) {
                            if (isManual) {
                                postToast("Обновления не найдены");
                            }
                            return;
                        }

                        final int remoteCode = obj.optInt("version_code", 0);
                        final String remoteName = obj.optString("version_name", "1.0");
                        // When apk_url is absent, the download falls back to a fixed path on the
                        // configured server.
                        final String apkUrl = obj.optString("apk_url", prefs.getServerUrl() + "/download/syvilor-player.apk");
                        final long sizeBytes = obj.optLong("size_bytes", 0);
                        // An empty hash here makes downloadAndInstall skip the checksum
                        // comparison.
                        final String sha256 = obj.optString("sha256", "");
                        final String changelog = obj.optString("changelog", "Улучшения работы плеера.");
                        final boolean force = obj.optBoolean("force", false);

                        // Example: installed 42 and remote 42 gives the up-to-date toast on a
                        // manual check and nothing otherwise; remote 43 goes on to the prompt.
                        if (remoteCode <= currentCode) {
                            if (isManual) {
                                postToast("У вас установлена актуальная версия (" + currentVersionName() + ")");
                            }
                            return;
                        }

                        // Snoozes only hide automatic, non-forced prompts; a manual check or a
                        // forced update always reaches the dialog.
                        if (!isManual && !force && prefs.isUpdateSnoozed(remoteCode)) {
                            return;
                        }

                        // The dialog must be built on the main thread, and the activity may have
                        // finished while the request ran.
                        mainHandler.post(new Runnable() {
                            @Override public void run() {
                                if (shutdown || activity.isFinishing() || activity.isDestroyed()) return;
                                showUpdatePrompt(remoteCode, remoteName, apkUrl, sizeBytes, sha256,
                                        changelog, force);
                            }
                        });
                    } else {
                        if (isManual) {
                            postToast("Не удалось проверить обновления (HTTP " + code + ")");
                        }
                    }
                } catch (Exception e) {
                    if (isManual) {
                        postToast("Ошибка проверки обновлений: " + e.getMessage());
                    }
                } finally {
                    // The transfer is unregistered and closed, and the connection dropped, on
                    // every exit path, including the early returns above.
                    transfers.remove(transfer);
                    transfer.close();
                    if (c != null) c.disconnect();
                }
            }
        }, () -> {
            // Runs when the executor rejects the task or shutdown has already happened; only
            // manual checks report it.
            if (isManual) {
                postToast("Ошибка проверки обновлений: слишком много запросов");
            }
        });
    }

    private void showUpdatePrompt(int remoteCode, String remoteName, String url, long sizeBytes, String sha256, String changelog, boolean force) {
        // Example: 5,242,880 bytes divided by 1,048,576 prints "5.0 МБ"; a size of 0 or less shows
        // a fixed approximate text instead.
        String sizeStr = sizeBytes > 0 ? String.format(Locale.US, "%.1f МБ", sizeBytes / (1024.0 * 1024.0)) : "~3.8 МБ";
        String msg = "Установлена версия: " + currentVersionName()
                + "\nНовая версия: " + remoteName + " (" + sizeStr + ")"
                + "\n\nЧто нового:\n" + changelog;

        AlertDialog.Builder builder = UiTheme.dialogBuilder(activity, prefs)
                .setTitle("Доступно обновление SyviLor Player")
                .setMessage(msg)
                .setPositiveButton("⬇ Скачать и установить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        downloadAndInstall(url, sizeBytes, sha256);
                    }
                });

        // A forced update gets no "later" button and cannot be dismissed by back or an outside
        // tap, so download is the only choice.
        if (!force) {
            builder.setNegativeButton("Напомнить позже", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // 12 × 60 × 60 × 1000 = 43,200,000 ms, a twelve-hour snooze tied to this
                    // remote version code only.
                    prefs.snoozeUpdate(remoteCode, 12L * 60L * 60L * 1000L);
                }
            });
        } else {
            builder.setCancelable(false);
        }

        builder.show();
    }

    /**
     * The progress dialog is built and shown on the calling thread; the worker then updates it
     * only through mainHandler posts.
     */
    private void downloadAndInstall(String url, long expectedSize, String expectedSha256) {
        if (shutdown) return;
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(UiTheme.dp(activity, 20), UiTheme.dp(activity, 14), UiTheme.dp(activity, 20), UiTheme.dp(activity, 14));
        final TextView tvProg = new TextView(activity);
        tvProg.setText("Подключение к серверу…");
        tvProg.setTextColor(0xFFFFFFFF);
        tvProg.setTextSize(14);
        tvProg.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(tvProg);

        final ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        UiTheme.setProgressDrawable(pb, UiTheme.makeProgressDrawable(
                0x44FFFFFF, UiTheme.accent(prefs), UiTheme.dp(activity, 3)));
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiTheme.dp(activity, 8));
        pbParams.topMargin = UiTheme.dp(activity, 10);
        layout.addView(pb, pbParams);

        // Non-cancelable, so it stays until the worker's success or failure post dismisses it.
        final AlertDialog dlg = UiTheme.dialogBuilder(activity, prefs)
                .setTitle("Скачивание обновления")
                .setView(layout)
                .setCancelable(false)
                .create();
        dlg.show();

        submit(new Runnable() {
            @Override public void run() {
                HttpTransfer transfer = new HttpTransfer(10L * 60L * 1000L);
                transfers.add(transfer);
                HttpURLConnection c = null;
                File f = ApkUpdateProvider.getUpdateFile(activity);
                // The temp file sits in the same directory as the final file, so the later
                // renameTo moves it within one directory.
                File tmpFile = new File(f.getParentFile(), "syvilor-update.tmp");
                try {
                    if (shutdown) return;
                    // Called before any connection, with -1 for the still-unknown content length.
                    // The call after the response repeats it with the server's length.
                    ApkDownload.validate(-1L, expectedSize,
                            ApkDownload.MAX_BYTES, f.getParentFile().getUsableSpace(),
                            ApkDownload.FREE_RESERVE_BYTES);
                    c = (HttpURLConnection) new URL(url).openConnection();
                    // An effectively final copy of the connection, needed by the beforeRead lambda
                    // below.
                    final HttpURLConnection conn = c;
                    transfer.attach(c);
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("User-Agent", ApiClient.USER_AGENT);

                    int code = c.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + code);
                    }

                    long contentLength = c.getContentLengthLong();
                    // This second call uses the server's real content length. Its result,
                    // totalSize, drives the percentage; when it is 0 or less, progress shows
                    // downloaded megabytes only.
                    final long totalSize = ApkDownload.validate(
                            contentLength, expectedSize, ApkDownload.MAX_BYTES,
                            f.getParentFile().getUsableSpace(), ApkDownload.FREE_RESERVE_BYTES);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // A one-element array, so the progress lambda can update the last report time.
                    final long[] lastReportedAt = {0L};
                    try (InputStream is = c.getInputStream();
                         FileOutputStream fos = new FileOutputStream(tmpFile)) {
                        // The copy writes the temp file while feeding every byte to the digest. It
                        // rereads free space through the supplier and calls transfer.beforeRead
                        // before reads.
                        ApkDownload.copy(is, fos, contentLength, expectedSize,
                                ApkDownload.MAX_BYTES, ApkDownload.FREE_RESERVE_BYTES,
                                f.getParentFile()::getUsableSpace,
                                () -> transfer.beforeRead(conn, 20_000), digest, downloaded -> {
                                    // Throttle UI progress updates to one per 120 ms
                                    long now = System.nanoTime() / 1_000_000L;
                                    if (now - lastReportedAt[0] <= 120L) return;
                                    lastReportedAt[0] = now;
                                    mainHandler.post(() -> {
                                        if (shutdown) return;
                                        if (totalSize > 0) {
                                            // Example: 3,000,000 of 6,000,000 bytes gives 50;
                                            // Math.min keeps the bar at 100 if more bytes arrive
                                            // than announced.
                                            int progress = (int) Math.min(100L, downloaded * 100L / totalSize);
                                            pb.setProgress(progress);
                                            tvProg.setText(String.format(Locale.US,
                                                    "Загружено %d%% (%.1f / %.1f МБ)", progress,
                                                    downloaded / (1024.0 * 1024.0),
                                                    totalSize / (1024.0 * 1024.0)));
                                        } else {
                                            tvProg.setText(String.format(Locale.US,
                                                    "Загружено %.1f МБ…",
                                                    downloaded / (1024.0 * 1024.0)));
                                        }
                                    });
                                });
                    }
                    // Runs after the streams close and before the hash and rename, so anything it
                    // throws goes to the catch block and nothing is installed.
                    transfer.check();

                    if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                        byte[] hashBytes = digest.digest();
                        StringBuilder hexString = new StringBuilder();
                        for (byte b : hashBytes) {
                            // Each byte becomes two lowercase hex digits; the comparison below
                            // ignores case, so an uppercase server hash also matches.
                            hexString.append(String.format("%02x", b));
                        }
                        if (!expectedSha256.equalsIgnoreCase(hexString.toString())) {
                            tmpFile.delete();
                            throw new Exception("Ошибка контрольной суммы APK");
                        }
                    }

                    // The old file is removed first, since renameTo may not replace an existing
                    // target.
                    if (f.exists()) f.delete();
                    if (!tmpFile.renameTo(f)) {
                        throw new Exception("Не удалось сохранить APK");
                    }
                    // Checked on the renamed file; on a mismatch that file is deleted so it can
                    // never be handed to the installer.
                    if (!isSignedLikeInstalled(f)) {
                        f.delete();
                        throw new Exception("Подпись APK не совпадает с установленным приложением");
                    }

                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // The dialog is dismissed even when the activity is finishing; only
                            // the installer launch is skipped in that case.
                            if (dlg.isShowing()) dlg.dismiss();
                            if (shutdown || activity.isFinishing() || activity.isDestroyed()) return;
                            launchInstaller(f);
                        }
                    });
                } catch (Exception e) {
                    // A partly written or rejected temp file never survives a failure; the message
                    // of the thrown exception is shown to the user.
                    if (tmpFile.exists()) tmpFile.delete();
                    final Exception reason = e;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (dlg.isShowing()) dlg.dismiss();
                            postToast("Ошибка обновления: " + reason.getMessage());
                        }
                    });
                } finally {
                    transfers.remove(transfer);
                    transfer.close();
                    if (c != null) c.disconnect();
                }
            }
        }, () -> {
            // Runs on the thread that called downloadAndInstall, here the dialog click, so the
            // dialog is dismissed right away.
            if (dlg.isShowing()) dlg.dismiss();
            postToast("Ошибка обновления: слишком много запросов");
        });
    }

    /**
     * Requires the archive's package name to match this app and both signature arrays to be
     * non-empty. Signatures are compared as sets, so their order does not matter. Any exception
     * counts as a mismatch.
     */
    private boolean isSignedLikeInstalled(File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !activity.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The rejected callback runs on the calling thread both after shutdown and when the executor
     * refuses the task.
     */
    private void submit(Runnable task, Runnable rejected) {
        if (shutdown) {
            rejected.run();
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            rejected.run();
        }
    }

    /**
     * The flag is set first so running tasks and already-posted callbacks see it. shutdownNow
     * interrupts the workers, and closing each transfer breaks blocked network reads. Removing all
     * main-thread callbacks drops pending prompts, toasts and installer launches.
     */
    public void shutdown() {
        shutdown = true;
        executor.shutdownNow();
        for (HttpTransfer transfer : transfers) {
            transfer.close();
        }
        mainHandler.removeCallbacksAndMessages(null);
        pendingInstallFile = null;
        awaitingInstallPermission = false;
    }

    /**
     * Called on resume, typically after returning from the unknown-sources settings screen. The
     * waiting flag is cleared before the permission check, so a refused permission gives one toast
     * and the file is dropped rather than asked for again.
     */
    public void onActivityResume() {
        if (shutdown || !awaitingInstallPermission || pendingInstallFile == null || !pendingInstallFile.exists()) {
            return;
        }
        awaitingInstallPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstallFile = null;
            postToast("Разрешите установку приложений из SyviLor Player в настройках");
            return;
        }
        File installFile = pendingInstallFile;
        pendingInstallFile = null;
        launchInstaller(installFile);
    }

    private void launchInstaller(File apkFile) {
        // From Android O on, installs from this app need the user's per-app permission. Without
        // it, the file is parked and a dialog offers the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstallFile = apkFile;
            awaitingInstallPermission = true;
            UiTheme.dialogBuilder(activity, prefs)
                    .setTitle("Разрешение на установку")
                    .setMessage("Чтобы SyviLor Player мог устанавливать обновления автоматически, разрешите установку из этого источника.")
                    .setPositiveButton("Открыть настройки", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                // The settings screen could not open; clearing the flag makes
                                // onActivityResume ignore the parked file.
                                awaitingInstallPermission = false;
                                postToast("Откройте настройки безопасности и разрешите установку");
                            }
                        }
                    })
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            awaitingInstallPermission = false;
                            pendingInstallFile = null;
                        }
                    })
                    .show();
            return;
        }

        // The installer receives the provider's fixed update URI with a read grant rather than a
        // file path; the same flags work when starting from a non-activity context.
        Uri apkUri = ApkUpdateProvider.getUpdateUri();
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        try {
            activity.startActivity(installIntent);
        } catch (Exception e) {
            postToast("Не удалось открыть установщик: " + e.getMessage());
        }
    }

    /**
     * Safe to call from any thread, because the toast is always shown through mainHandler. It is
     * skipped after shutdown or while the activity is finishing.
     */
    private void postToast(final String msg) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (!shutdown && !activity.isFinishing()) {
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
