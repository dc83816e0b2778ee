// Stand-in for the Xposed framework's load-package callback: the package being loaded.
package de.robv.android.xposed.callbacks

class XC_LoadPackage {
    class LoadPackageParam(val packageName: String, val classLoader: ClassLoader)
}
