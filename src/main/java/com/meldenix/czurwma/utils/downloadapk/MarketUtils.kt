package com.meldenix.czurwma.utils.downloadapk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import java.util.Locale

object MarketUtils {
    private val schemaUrl = "market://details?id="
    private var tools: MarketUtils? = null

    /**
     * 利用单例模式 , 来拿到一个MarketUtils对象
     * @return
     */
    fun getTools(): MarketUtils {
        // tools starts null and is set to this object on the first call, so every call returns the
        // same object.
        if (tools == null) {
            tools = this
        }
        return tools!!
    }

    /**
     * 跳转到应用商店
     * @param mContext
     */
    fun startMarket(mContext: Context) {
        // The Boolean result of the two-argument overload is dropped here.
        val packageName = mContext.packageName
        startMarket(mContext, packageName)
    }

    /**
     * 跳转到应用商店
     * @param mContext
     * @param packageName
     */
    fun startMarket(mContext: Context, packageName: String): Boolean {
        // Returns true only when a brand store or the installed fallback was handed to openMarket.
        // Launch failures are caught and logged inside openMarket, so they do not change the
        // result.
        try {
            val brandStr = deviceBrand
            // Locale.ROOT upper-casing makes a mixed-case brand such as "Abc" match the upper-case
            // keys in BRAND, whatever the device locale.
            val brandName = brandStr.toUpperCase(Locale.ROOT)

            // An empty brand string returns false without trying any store.
            if (brandName == null || "" == brandName) {
                Log.e("MarketUtils", "没有读取到手机厂商~~")
                return false
            }

            // getBrandName returns an empty string, not null, for any brand it does not map.
            val pkgName = getBrandName(brandName)

            // For an unmapped brand the fallback store is used only if it is installed; otherwise
            // control falls through to return false.
            if (pkgName == null || "" == pkgName) {
                // 对于其他的手机：暂时只集成应用宝，用户也可以自己在这个地方自己集成其他应用商店
                if (isCheckBaiduOrYYB(mContext, PACKAGE_NAME.TENCENT_PACKAGE_NAME)) {
                    startMarket(mContext, packageName, PACKAGE_NAME.TENCENT_PACKAGE_NAME) // 应用宝包名
                    return true
                }
            } else {
                // A mapped store package is launched without checking whether it is installed.
                startMarket(mContext, packageName, pkgName)
                return true
            }
        } catch (e: ActivityNotFoundException) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!")
        } catch (e: Exception) {
            Log.e("MarketUtils", "其他错误：" + e.message)
        }

        return false
    }

    /**
     * Public entry when the caller already knows the store package; a null store package is passed
     * straight to setPackage.
     */
    fun startMarket(mContext: Context, packageName: String, marketPackageName: String?) {
        try {
            openMarket(mContext, packageName, marketPackageName)
        } catch (e: ActivityNotFoundException) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!")
        } catch (e: Exception) {
            Log.e("MarketUtils", "其他错误：" + e.message)
        }

    }

    /**
     * 跳转到应用商店
     *
     * @param mContext
     * @param pkgName
     * @param brand
     */
    private fun openMarket(mContext: Context, pkgName: String, brand: String?) {
        try {
            val uri = Uri.parse(schemaUrl + pkgName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A null package clears the restriction, so any app that handles market URIs may open
            // it.
            intent.setPackage(brand)
            // Android requires this flag when startActivity is called from a Context that is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!")
        } catch (e: Exception) {
            Log.e("MarketUtils", "其他错误：" + e.message)
        }

    }

    /**
     * Only checks that the package is installed; it does not check whether the package can handle
     * the intent.
     */
    private fun isCheckBaiduOrYYB(mContext: Context, checkedPkgName: String): Boolean {
        return isInstalled(checkedPkgName, mContext)
    }

    /**
     * 判断应用是否安装
     * @param packname 应用包名
     * @param context 上下文
     * @return 是否安装
     */
    private fun isInstalled(packname: String, context: Context): Boolean {
        // An empty name returns false without querying the package manager.
        var packageInfo: PackageInfo? = null
        if ("" == packname || packname.isEmpty()) {
            return false
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed. The
            // catch leaves packageInfo null, so the method returns false.
            packageInfo = context.packageManager.getPackageInfo(packname, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return packageInfo != null
    }

    /**
     * 插入你所知道的市场
     * @param brandName
     * @return
     */
    private fun getBrandName(brandName: String): String {
        // Brands are compared by exact equality against the upper-cased input. Seven BRAND keys
        // are mapped here, two of them to the same store package. Every other key, and any unknown
        // brand, yields an empty string and so takes the fallback path.
        var pkgName = ""

        if (BRAND.HUAWEI_BRAND == brandName) {
            pkgName = PACKAGE_NAME.HUAWEI_PACKAGE_NAME
        } else if (BRAND.OPPO_BRAND == brandName) {
            pkgName = PACKAGE_NAME.OPPO_PACKAGE_NAME
        } else if (BRAND.VIVO_BRAND == brandName) {
            pkgName = PACKAGE_NAME.VIVO_PACKAGE_NAME
        } else if (BRAND.XIAOMI_BRAND == brandName) {
            pkgName = PACKAGE_NAME.XIAOMI_PACKAGE_NAME
        } else if (BRAND.QH360_BRAND == brandName) {
            pkgName = PACKAGE_NAME.QH360_PACKAGE_NAME
        } else if (BRAND.HONOR_BRAND == brandName) {
            pkgName = PACKAGE_NAME.HUAWEI_PACKAGE_NAME
        } else if (BRAND.GOOGLE_BRAND == brandName) {
            pkgName = PACKAGE_NAME.GOOGLE_PACKAGE_NAME
        }
        return pkgName
    }

    /**
     * @return Build.BRAND 手机厂商.
     */
    private val deviceBrand: String
        get() = Build.BRAND

    /**
     * Upper-case keys compared against the upper-cased Build.BRAND; getBrandName uses only some of
     * them.
     */
    object BRAND {
        const val XIAOMI_BRAND = "XIAOMI"
        const val MEIZU_BRAND = "MEIZU"
        const val HUAWEI_BRAND = "HUAWEI"
        const val OPPO_BRAND = "OPPO"
        const val VIVO_BRAND = "VIVO"
        const val ONE_PLUS_BRAND = "ONEPLUS"
        const val HTC_BRAND = "HTC"
        const val LENOVO_BRAND = "LENOVO"
        const val ZTE_BRAND = "ZTE"
        const val NIUBIA_BRAND = "NUBIA"
        const val ZUK_BRAND = "ZUK"
        const val SONY_BRAND = "SONY"
        const val GOOGLE_BRAND = "GOOGLE"
        const val MEITU_BRAND = "MEITU"
        const val QH360_BRAND = "360"
        const val HONOR_BRAND = "HONOR"  //荣耀
        const val XIAOLAJIAO_BRAND = "XIAOLAJIAO"  //小辣椒
    }

    /**
     * 各大应用商店对应的包名
     */
    object PACKAGE_NAME {
        /**
         * Store app package names used with setPackage; this file refers only to some of them.
         */
        const val HUAWEI_PACKAGE_NAME = "com.huawei.appmarket"
        const val XIAOMI_PACKAGE_NAME = "com.xiaomi.market"
        const val OPPO_PACKAGE_NAME = "com.oppo.market"
        const val ANZHI_PACKAGE_NAME = "com.goapk.market"
        const val TENCENT_PACKAGE_NAME = "com.tencent.android.qqdownloader"
        const val LIANXIANG_PACKAGE_NAME = "com.lenovo.leos.appstore"
        const val BAIDU_PACKAGE_NAME = "com.baidu.appsearch"
        const val MEIZU_PACKAGE_NAME = "com.meizu.mstore"
        const val VIVO_PACKAGE_NAME = "com.bbk.appstore"
        const val QH360_PACKAGE_NAME = "com.qihoo.appstore"
        const val WANDOUJIA_PACKAGE_NAME = "com.wandoujia.phonenix2"
        const val PPZHUSHOU_PACKAGE_NAME = "com.pp.assistant"
        const val MEITU_PACKAGE_NAME = "com.android.mobile.appstore"
        const val NIUBIA_PACKAGE_NAME = "com.nubia.neostore"
        const val ZHUOYI_PACKAGE_NAME = "com.zhuoyi.market"
        const val ZTE_PACKAGE_NAME = "zte.com.market"
        const val GOOGLE_PACKAGE_NAME = "com.android.vending"
    }

    /**
     * 打开应用市场中的应用详情，可指定应用市场包名
     *
     * @param context
     * @param appPkg
     * @param marketPkg
     */
    fun launchAppDetail(context: Context, appPkg: String,
                        marketPkg: String?) {
        // An empty appPkg returns silently. An empty or null marketPkg leaves the intent
        // unrestricted. Exceptions are printed as stack traces rather than sent to Log.
        try {
            if (TextUtils.isEmpty(appPkg)) return

            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
