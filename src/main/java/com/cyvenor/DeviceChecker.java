package com.cyvenor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the device with the process, executable, file and package lists from Settings2.
 */
final class DeviceChecker {

  /**
   * Checks the device against the processes, executables, files and packages listed in the configuration
   * @param context
   * @return true when nothing listed was found or the checks are disabled
   */
  protected static boolean isSafe(Context context) {
    // Without a context nothing can be checked, so the result is false.
    if (context == null) {
      return false;
    }

    // The list checks run only when Settings2.isEnabled() is false. When it is true, the result is
    // always true. A Build.MODEL of "sdk" fails before any list is read.
    if (!Settings2.isEnabled()) {
      if (Build.MODEL.equals("sdk")) {
        Logger.warn("em");
        return false;
      }

      // Evaluation stops at the first check that finds a listed item.
      return (hasNoBlockedProcess(context) && hasNoBlockedBinary() && hasNoBlockedFile() && hasNoBlockedPackage(context));
    }

    return true;
  }

  private static boolean hasNoBlockedProcess(Context context) {
    // if list is empty nothing is forbidden
    List<String> list = Settings2.getChecklistProcesses();
    Pattern pattern;
    Matcher matcher;
    // A null or empty list blocks nothing.
    if (null != list && !list.isEmpty()) {
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

      // Entries are regular expressions matched with find, so a match on part of the process name
      // counts. An invalid pattern throws PatternSyntaxException.
      List<ActivityManager.RunningServiceInfo> processes = manager.getRunningServices(Integer.MAX_VALUE);

      for (ActivityManager.RunningServiceInfo info : processes) {
        for (String reg : list) {
          pattern = Pattern.compile(reg);
          matcher = pattern.matcher(info.process);
          if (matcher.find()) {
            Logger.warn("cp1");
            return false;
          }
        }
      }

      List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        for (String reg : list) {
          pattern = Pattern.compile(reg);

          matcher = pattern.matcher(appProcess.processName);
          if (matcher.find()) {
            Logger.warn("cp2");
            return false;
          }
        }
      }
    }

    return true;
  }

  private static boolean hasNoBlockedBinary() {
    List<String> list = Settings2.getChecklistExecutables();
    String path = System.getenv("PATH");
    if (path != null && list != null) {
      for (String name : list) {
        // Each listed name is looked up in every directory of PATH.
        for (String dir : path.split(":")) {
          File file = new File(dir + "/" + name);
          if (file.exists()) {
            Logger.warn("ce1");
            return false;
          }
        }
      }
    }

    return true;
  }

  private static boolean hasNoBlockedFile() {
    List<String> list = Settings2.getChecklistFiles();
    if (null != list) {
      for (String fileName : list) {
        File file = new File(fileName);

        if (file.exists()) {
          Logger.warn("cf1");
          return false;
        }
      }
    }

    return true;
  }

  private static boolean hasNoBlockedPackage(Context context) {
    List<String> list = Settings2.getChecklistPackageNames();
    if (null != list) {
      PackageManager manager = context.getPackageManager();
      for (String packageName : list) {
        try {
          // If getApplicationInfo returns, the package is installed. NameNotFoundException means
          // it is absent, and the next name is checked.
          manager.getApplicationInfo(packageName, 0);
          Logger.warn("cpn1");
          return false;
        } catch (PackageManager.NameNotFoundException e) {
          continue;
        }
      }
    }

    return true;
  }
}
