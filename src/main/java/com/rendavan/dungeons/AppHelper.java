package com.rendavan.dungeons;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;

/**
 * The platform side of the game: who the app is and who installed it, the display and its
 * cutouts, the system bars, external storage, and tasks that wait for a network.
 */
abstract class AppHelper {
    static final ServiceHost serviceHost = new ServiceHost();

    /**
     * Runs in MainActivity.onCreate: the file pickers must be registered before the activity is
     * started, and the service host needs a context for the connectivity service.
     */
    static void setup(MainActivity activity) {
        FileAccess.registerLaunchers(activity);
        serviceHost.context = activity.getApplicationContext();
    }

    /**
     * The same clock as Game.currentTime.
     */
    static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * What the installed package reports about itself; the licence checks compare these answers.
     */
    abstract static class AppIdentity {
        static String getPackageName(Context context) {
            return context.getPackageName();
        }

        static boolean isPackageMatch(Context context, String packageName) {
            return packageName.equals(getPackageName(context));
        }

        static String getLabel(Context context) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        static boolean isLabelMatch(Context context, String label) {
            return label.equals(getLabel(context));
        }

        /**
         * -1 when the package manager does not know the package.
         */
        static int getVersionCode(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        static boolean isVersionMatch(Context context, int versionCode) {
            return getVersionCode(context) == versionCode;
        }
    }

    abstract static class InstallerInfo {
        /**
         * null when the package was not installed by a store or installer app (for example over
         * adb).
         */
        static String getInstallerPackage(Context context) {
            PackageManager manager = context.getPackageManager();
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    return manager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
                }
                return manager.getInstallerPackageName(context.getPackageName());
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                return null;
            }
        }
    }

    abstract static class Storage {
        /**
         * One of the Environment.MEDIA_* states, "mounted" when the directory can be written.
         */
        static String getStorageState(File directory) {
            return Environment.getExternalStorageState(directory);
        }
    }

    abstract static class DisplayInfo {
        static final class ScreenMetrics {
            /** The area the app gets while the system bars are shown. */
            int screenWidth;
            int screenHeight;
            /** The whole display, bars and cutouts included. */
            int windowWidth;
            int windowHeight;
            float xdpi;
            float ydpi;
            float density;
        }

        static ScreenMetrics readMetrics(Activity activity) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            ScreenMetrics result = new ScreenMetrics();
            display.getMetrics(metrics);
            result.screenWidth = metrics.widthPixels;
            result.screenHeight = metrics.heightPixels;
            display.getRealMetrics(metrics);
            result.windowWidth = metrics.widthPixels;
            result.windowHeight = metrics.heightPixels;
            result.xdpi = metrics.xdpi;
            result.ydpi = metrics.ydpi;
            result.density = metrics.density;
            return result;
        }

        static float getRefreshRate(Activity activity) {
            return activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        }

        /**
         * API 28 and later: mode 1 (short edges) lets the window extend into the cutouts on the
         * short edges, which are left and right in landscape.
         */
        static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
            attributes.layoutInDisplayCutoutMode = mode;
        }

        /**
         * Reads the cutout of the window the activity is attached to. Before API 28 there is none.
         */
        static void applyCutout(MainActivity activity) {
            if (Build.VERSION.SDK_INT >= 28) {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    applyCutoutBounds(activity, insets.getDisplayCutout());
                }
            }
        }

        /**
         * API 28 and later. The game is told how far the cutouts reach in from the left and right
         * edges (the value) and which rows they cover (threshold = top, window = bottom), or null
         * when no cutout reaches in from either side.
         */
        static void applyCutoutBounds(MainActivity activity, DisplayCutout cutout) {
            TimedBonus bounds = null;
            if (cutout != null && (cutout.getSafeInsetLeft() > 0 || cutout.getSafeInsetRight() > 0)) {
                bounds = new TimedBonus();
                bounds.leftValue = cutout.getSafeInsetLeft();
                bounds.rightValue = cutout.getSafeInsetRight();
                Rect left = null;
                Rect right = null;
                if (Build.VERSION.SDK_INT >= 29) {
                    left = cutout.getBoundingRectLeft();
                    right = cutout.getBoundingRectRight();
                } else {
                    // API 28 only lists the rectangles; one that starts at x 0 is on the left edge.
                    for (Rect rect : cutout.getBoundingRects()) {
                        if (rect.left <= 0) {
                            left = rect;
                        } else {
                            right = rect;
                        }
                    }
                }
                if (bounds.leftValue > 0 && left != null) {
                    bounds.leftThreshold = left.top;
                    bounds.leftWindow = left.bottom;
                }
                if (bounds.rightValue > 0 && right != null) {
                    bounds.rightThreshold = right.top;
                    bounds.rightWindow = right.bottom;
                }
            }
            activity.dispatchInputEvent(bounds);
        }
    }

    /**
     * Mode 1 of MainActivity hides the status bar, mode 2 all system bars; a swipe shows them
     * for a while.
     */
    abstract static class SystemBars {
        static void hideSystemBars(Activity activity) {
            hide(activity, true);
        }

        static void hideStatusBars(Activity activity) {
            hide(activity, false);
        }

        private static void hide(Activity activity, boolean navigation) {
            Window window = activity.getWindow();
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(navigation ? WindowInsets.Type.systemBars() : WindowInsets.Type.statusBars());
                }
            } else {
                int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                if (navigation) {
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }

        /**
         * When the bars come back, MainActivity hides them again after its delay.
         */
        static void installVisibilityListener(final MainActivity activity) {
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        activity.resetAndSchedule();
                    }
                }
            });
        }
    }

    /**
     * Holds tasks that need a network, one per slot. While the activity is resumed, each waiting
     * slot has a connectivity callback (NetworkHelper from API 23, which brought the validated
     * capability, ConnectivityHelper before), and the first network that comes up runs the task
     * once on the callback's thread.
     */
    static final class ServiceHost {
        Context context;
        private final SparseArray<Task> tasks = new SparseArray<>();
        private final SparseArray<Object> callbacks = new SparseArray<>();
        private boolean resumed = false;

        /**
         * False while setup has not run.
         */
        boolean isNetworkAvailable() {
            if (context == null) {
                return false;
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /**
         * Replaces any task already waiting in the slot.
         */
        synchronized void submitSlot(int slot, Task task) {
            tasks.put(slot, task);
            if (resumed) {
                register(slot);
            }
        }

        synchronized void releaseSlot(int slot) {
            tasks.remove(slot);
            unregister(slot);
        }

        /**
         * A network is available for the slot. Its task, if one still waits, runs outside the
         * lock, so it may submit again.
         */
        void handleResultCode(int slot) {
            Task task;
            synchronized (this) {
                task = tasks.get(slot);
                tasks.remove(slot);
                unregister(slot);
            }
            if (task != null) {
                task.execute();
            }
        }

        /**
         * MainActivity.onPause: the callbacks are dropped, the tasks keep waiting.
         */
        synchronized void releaseHost() {
            resumed = false;
            while (callbacks.size() > 0) {
                unregister(callbacks.keyAt(0));
            }
        }

        /**
         * MainActivity.onResume: every waiting task gets its callback again.
         */
        synchronized void refreshHost() {
            resumed = true;
            for (int i = 0; i < tasks.size(); i++) {
                register(tasks.keyAt(i));
            }
        }

        private void register(int slot) {
            if (context != null && callbacks.get(slot) == null) {
                callbacks.put(slot, Build.VERSION.SDK_INT >= 23 ? NetworkHelper.registerAvailabilityCallback(context, slot)
                        : ConnectivityHelper.registerConnectivityReceiver(context, slot));
            }
        }

        private void unregister(int slot) {
            Object callback = callbacks.get(slot);
            if (callback != null) {
                callbacks.remove(slot);
                if (Build.VERSION.SDK_INT >= 23) {
                    NetworkHelper.unregisterAvailabilityCallback(context, callback);
                } else {
                    ConnectivityHelper.unregisterConnectivityReceiver(context, callback);
                }
            }
        }
    }
}
