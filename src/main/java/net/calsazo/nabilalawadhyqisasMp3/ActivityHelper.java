package net.calsazo.nabilalawadhyqisasMp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Looks screens up in R.array.activity_000_classes, the app's list of top-level screens.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * @return The index of the context's own screen in activity_000_classes, or -1 if it is not there
     */
    public static int getActivityIndex(Context context) {

        return getActivityIndex(context, context.getClass().getName());
    }

    /**
     * @return The index of the named screen class in activity_000_classes, or -1 if it is not there
     */
    public static int getActivityIndex(Context context, String className) {

        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(className);
    }

    /**
     * @param index An index into activity_000_classes, or -1
     * @return The screen's label from the manifest, or the app name for -1 or an unknown screen
     */
    public static String getActivityName(Context context, int index) {

        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            PackageManager pm = context.getPackageManager();
            try {
                return pm.getActivityInfo(new ComponentName(context.getPackageName(), classNames[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: fall back to the app name
            }
        }
        return context.getString(R.string.app_name);
    }
}
