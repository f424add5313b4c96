/*
 * Finds the package name of the app that installed this one and sorts it into two labels: Bazaar
 * or anything else.
 */
package ir.privivel.store;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Reads which app installed this APK.
 */
public final class InstallSource {

  public static final String SOURCE_BAZAAR = "bazaar";
  public static final String SOURCE_SITE = "site";
  public static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

  private InstallSource() {
    // no instances
  }

  public static String installer(Context context) {
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();

    try {
      // From Android 11 (API 30) getInstallSourceInfo is used; older versions fall back to
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
      }
      return packageManager.getInstallerPackageName(packageName);
    } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
      // installer unknown
      return null;
    }
  }

  public static String classify(String installer) {
    // This is null-safe because equals is called on the constant. For example, null or any other
    // installer gives "site".
    return BAZAAR_PACKAGE.equals(installer) ? SOURCE_BAZAAR : SOURCE_SITE;
  }
}
