package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.GuideSize;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class DeviceHelper {

    /**
     * Built lazily by getLanguages() and then shared by every caller.
     */
    private static List<Language> languages;
    

    /**
     * Maps the device language onto one of the five shared constants; any other language gives EN.
     * Unlike getCurrentLanguage(), the result carries no locale.
     */
    public static Language getCurrentLanguageConstant() {
        Locale currentLocale = Locale.getDefault();
        String deviceLanguage = currentLocale.getLanguage();
        switch (deviceLanguage) {
            case "de": return Language.DE;
            case "fr": return Language.FR;
            case "es": return Language.ES;
            case "it": return Language.IT;
            case "en":
            default:   return Language.EN;
        }
    }

    /**
     * Builds a new instance on every call with the full locale, e.g. "de_AT" gives lang "de" and
     * UI language "de", while "pt_BR" gives UI language "en".
     */
    public static Language getCurrentLanguage() {
        Locale instance = Locale.getDefault();
        String localeString = instance.toString();
        String lang = instance.getLanguage();
        return new Language(localeString, lang);
    }
    
    /**
     * Synchronized so that concurrent first calls build only one list. Every call returns the same
     * Vector, so a caller that changes it changes it for all later callers. The order is DE, EN,
     * FR, ES, IT.
     */
    public synchronized static List<Language> getLanguages() {
        if (languages != null) {
            return languages;
        }

        languages = new Vector<>();
        languages.add(Language.DE);
        languages.add(Language.EN);
        languages.add(Language.FR);
        languages.add(Language.ES);
        languages.add(Language.IT);

        return languages;
    }

    public static Language getWikiAssetsLanguage() {
        return Language.EN;
    }

    public static Language getHelpAndCopyrightLanguage() {
        return Language.EN;
    }

    /**
     * The SIM operator string is the MCC followed by the MNC, so the first three characters are
     * the MCC, e.g. "26201" gives "262". Returns null if there is no TelephonyManager, or if the
     * string is shorter than three characters or is blank.
     */
    public static String getMCC(Context ctx) {
        TelephonyManager tel = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            String networkOperator = tel.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                String mcc = networkOperator.substring(0, 3);
                mcc = mcc.trim();

                if (!StringUtils.isEmpty(mcc)) {
                    return mcc;
                }
            }
        }
        return null;
    }

    public static String getMNC(Context ctx) {
        TelephonyManager tel = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            String networkOperator = tel.getSimOperator();
            // Needs more than three characters, so a string holding only an MCC gives null.
            // "26201" gives "01".
            if (networkOperator != null && networkOperator.length() > 3) {
                String mnc = networkOperator.substring(3);
                mnc = mnc.trim();

                if (!StringUtils.isEmpty(mnc)) {
                    return mnc;
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty name when no SIM operator name is reported.
     */
    public static String getCarrierName(Context ctx) {
        TelephonyManager tel = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            String networkOperator = tel.getSimOperatorName();
            if (!StringUtils.isEmpty(networkOperator)) {
                return networkOperator;
            }
        }
        return null;
    }

    /**
     * Applies the app's background, text colors and search icon to a search view.
     */
    public static void styleSearchView(SearchView searchView, Context ctx) {
        // Each child view is looked up by id and skipped if absent, so on a layout without one of
        // them the styling is only partly applied.
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.search_view_selector);
        }
        EditText searchText = searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(ctx.getResources().getColor(R.color.color_text_main));
            searchText.setHintTextColor(ctx.getResources().getColor(R.color.color_text_sub));
        }
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        if (searchButton != null) {
            searchButton.setImageResource(R.drawable.ic_action_search);
        }
    }

    /**
     * Returns if current device is online. This is an estimation.
     * As there is a delay checking this after code stopping, you can't
     * guarantee the connection is established.
     *
     * @param ctx
     * @return
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A network that is still connecting already counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static void showNoConnectionDialog(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.error_no_connection_title));
        builder.setMessage(act.getString(R.string.error_no_connection_message));
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showDownloadTooBigDialog(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.error_not_enough_space_title));
        builder.setMessage(act.getString(R.string.error_not_enough_space_message));
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showChooseMapAndWikiDialog(Activity act, int mapId, DialogInterface.OnClickListener positiveClick) {
        // Shorthand without negative or cancel listeners; the created dialog is not returned.
        showChooseMapAndWikiDialog(act, mapId, positiveClick, null, null);
    }

    public static AlertDialog showChooseMapAndWikiDialog(Activity act, int mapId,
                                                         DialogInterface.OnClickListener positiveClick,
                                                         DialogInterface.OnClickListener negativeClick,
                                                         DialogInterface.OnCancelListener onCancelListener) {
        // If the map is not available these defaults remain, so the dialog shows an empty title
        // and both choices show a size of 0.
        String mapName = "";
        long mapSize = 0;
        long totalSize = 0;
        try {
            AvailableMap am = MapProvider.getInstance().getAvailableMap(mapId);
            mapName = am.getIName();
            mapSize = am.getMapSize();
            // The first choice covers the map plus its localized wiki articles.
            totalSize = mapSize + am.getWikiSizeLocalized(); 
            
        } catch (NotAvailableException e) {
            // no map found
        }
        CharSequence[] items = {
                act.getString(R.string.search_download_with_articles,
                        StringHelper.formatFileSize(totalSize)),
                act.getString(R.string.search_download_map_only,
                        StringHelper.formatFileSize(mapSize))
        };      

         // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(mapName);
        // In the guide app this title replaces the plain map name set above.
        if (CityMaps2GoApplication.get().isGuideApp()) {
            builder.setTitle(act.getString(R.string.guide_no_map, mapName));
        }
        // The first choice (with articles) is preselected. Because the item listener is null,
        // selection changes are not reported, and positiveClick has to read the checked position
        // from the dialog's list.
        builder
            .setSingleChoiceItems(items, 0, null)
            .setPositiveButton(R.string.ok, positiveClick)
            .setNegativeButton(R.string.cancel, negativeClick)
            .setOnCancelListener(onCancelListener);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * This function checks if the sizes given are big enough to download map.
     * It calculates the needed memory size by giving the mapSize.
     * @param ctx
     * @param mapSize
     * @return
     *          true : if the memory size is not sufficient
     *          false : if the memory size is ok for download
     */
    @SuppressWarnings("deprecation")
    public static boolean checkIfAvailableMemorySizeIsTooSmall(Context ctx, long mapSize) {
        boolean tooSmall = false;

        // Reserve the download size plus 160% of it for unpacking
        long neededSize = (long) (mapSize + mapSize*1.6); 

        File fileDir = ctx.getExternalFilesDir(null);
        // Without external storage the method logs and returns false, so the space check does not
        // block the download.
        if (fileDir == null || !fileDir.exists()) {
            Logger.i("checkAvailableMemorySize", "getExternalFilesDir doesn't exist");
        } else {
            StatFs stat = new StatFs(fileDir.getPath());
            // Both factors are widened to long before multiplying, so large volumes do not
            // overflow int. These int getters are deprecated, hence the warning suppression.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            // Megabytes are computed only for the log line; the comparison uses bytes.
            long megAvailable = bytesAvailable / (1024 * 1024);
            Logger.i("checkAvailableMemorySize", "Available MB: " + megAvailable + " - needed MB: "+ (neededSize/(1024*1024)));
            tooSmall = bytesAvailable < neededSize;
        }
        
        return tooSmall;
    }

    /**
     * Downloads map. 
     * loadMap and loadWiki are sent along with the download broadcast.
     * @param mapId
     * @param loadWiki 
     * @param loadMap 
     */
    public static void startMapDownload(Activity act, int mapId, boolean loadMap, boolean loadWiki, String discoverChannel) {
        // Offline: besides the dialog, an error broadcast is sent so receivers waiting on this map
        // learn that the download did not start.
        if (!isOnline(act)) {
            showNoConnectionDialog(act);
            sendBroadcastActionWithMapId(act, mapId);
        } else {
            GuideSize guideSize = MapProvider.getInstance().getGuideSize(mapId);
            // The total size is checked only when both map and wiki are requested; every other
            // combination checks the map size alone.
            boolean memTooSmall = checkIfAvailableMemorySizeIsTooSmall(act,
                    loadMap && loadWiki ? guideSize.getTotalSizeByte() : guideSize.getMapSizeByte());
            if (memTooSmall) {
                // If there is not enough memory, we show a dialog to user and send
                // an error broadcast for this download.
                showDownloadTooBigDialog(act);
                sendBroadcastActionWithMapId(act, mapId);
            } else {
                Logger.d("DeviceHelper.startMapDownload", "mapId: "+mapId+" loadMap: "+loadMap+" loadWiki: "+loadWiki);

                // fire off the request to start the download
                Intent intent = new Intent(Const.BROADCAST_DOWNLOAD_MAP);
                intent.putExtra(Const.EXTRA_MAP_ID, mapId);
                intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP,             
                        loadMap);        
                intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI,             
                        loadWiki);
                // The channel extra is added only when given, so receivers must handle its
                // absence.
                if (discoverChannel != null) {
                    intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, discoverChannel);
                }

                LocalBroadcastManager.getInstance(act).sendBroadcast(intent);
            }
        }
    }

    /**
     * Helper function that sends broadcast action with a given mapId
     * @param ctx
     * @param mapId
     */
    private static void sendBroadcastActionWithMapId(Context ctx, int mapId) {
        // Uses the same map id extra as the download request, so receivers can match the error to
        // the map.
        Intent intent = new Intent(Const.BROADCAST_DOWNLOAD_MAP_ERROR);
        intent.putExtra(Const.EXTRA_MAP_ID, mapId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void startImplicitIntent(Context ctx, Intent intent) {   
        if (intent != null) {
            PackageManager packageManager = ctx.getPackageManager();
            // Starting an intent that no app can resolve throws ActivityNotFoundException, so
            // resolution is checked first. A null intent is ignored without logging.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                ctx.startActivity(intent);
            } else {
                Logger.d("DeviceHelper.startImplicitIntent", "No app found to handle this intent!");
            }
        }
    }
    
    /**
     * Calling this mehtod is safe. You can check if you are able to make a call
     * prior to the actual call.
     * 
     * @param ctx
     * @return true if the device is able to make a call
     */
    public static boolean isAbleToMakeCalls(Context ctx) {
        // Only queries for dialer apps; nothing is started.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:5551231234")); //It doesn't mean we will call, or really call anyone even.
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
        return activities.size() > 0;
    }

    /**
     * We calculate the device layout by querying our special resource in our
     * special format.
     *
     * @param ctx
     * @return true if this is a tablet
     */
    public static boolean isTablet(Context ctx) {
        // The value comes from configuration-qualified resources, so it follows whatever
        // configuration the system picked for this device.
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * We calculate the device orientation by querying our special resource in our
     * special format.
     *
     * @return true if this is landscape
     */
    public static boolean isLandscape() {
        // Reads from the application context, so no Context argument is needed.
        return CityMaps2GoApplication.get().getApplicationContext().getResources().getBoolean(R.bool.isLandscape);
    }

    /**
     * Ask package manager if an app is installed on this device.
     * @param packageName
     * @return
     */
    public static boolean isAppInstalled(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        boolean installed = false;
        try {
            // Any Throwable, not only NameNotFoundException, is treated as not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Throwable e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Opens review in the store to allow user to leave a review for the app.
     */
    public static void openStoreForReview(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        String reviewStore = app.getReviewStore();
        String appId = app.getApplicationId();

        // A null store name throws NullPointerException from this switch. "xiaomi" and unknown
        // stores leave the intent without data, which ends in the error log below.
        switch (reviewStore) {
            case Const.STORE_PLAY: {
                intent.setData(Uri.parse("market://details?id=" + appId));
                // Falls back to a web URL when no installed app handles the store scheme.
                if (packageManager.queryIntentActivities(intent,0).size() == 0) {
                    // play store isn't available
                    intent.setData(Uri.parse("http://market.android.com/details?id=" + appId));
                }
                break;
            }
            case Const.STORE_SAMSUNG: {
                // The app link uses the package name, while the web fallback uses the application
                // id.
                intent.setData(Uri.parse("samsungapps://ProductDetail/" + ctx.getPackageName()));
                if (packageManager.queryIntentActivities(intent,0).size() == 0) {
                    // samsung apps store isn't available
                    intent.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + appId));
                }
                break;
            }
            case Const.STORE_AMAZON: {
                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appId));
                break;
            }
            case Const.STORE_YANDEX: {
                intent.setData(Uri.parse("yastore://details?id=" + appId));
                break;
            }
            case Const.STORE_XIAOMI:
            default:
                break;
        }

        if (intent.getData() != null) {
            // NEW_TASK is required when ctx is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Checked again because the amazon and yandex links have no fallback and may not
            // resolve.
            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                ctx.startActivity(intent);
            } else {
                Logger.e("No app could handle the View intent for " + intent.getDataString());
            }
        } else {
            Logger.e("Appropriate Appstore for this build could not be determined: " + reviewStore);
        }
    }

    /**
     * Checks whether one of the AppTurbo store apps is installed.
     */
    public static boolean isAppTurboInstalled(Context ctx) {
        boolean installed = false;

        PackageManager pm = ctx.getPackageManager();
        if (pm != null) {
            // Scans every installed package for either of two fixed names, comparing without
            // regard to case.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages != null && packages.size() != 0) {
                for (PackageInfo pi : packages) {
                    if (pi.packageName != null) {
                        if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015")
                                || pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")) {
                            installed = true;
                            break;
                        }
                    }
                }
            }
        }
        return installed;
    }

    /**
     * Redirects user to the store to view {@code City Maps To Go} app.
     * Depending on the store available, different links will be opened.
     * @param ctx
     */
    public static void startGuideToCmtgUpsell(Context ctx) {
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        String reviewStore = app.getReviewStore();
        String link = null;
        String appId = app.getApplicationId();
        // Only the remainder after the prefix is used as the ad group, e.g. the prefix followed by
        // "guide" leaves "guide".
        if (appId.startsWith(Const.ELBEDOR_PACKAGENAME_PREFIX)) {
            appId = appId.substring(Const.ELBEDOR_PACKAGENAME_PREFIX.length());
        }

        // A null store name throws NullPointerException. Stores other than play and samsung only
        // log, and nothing is opened.
        switch (reviewStore) {
            case Const.STORE_PLAY:
                link = "https://app.adjust.io/7dfl1p?adgroup=" + appId;
                break;
            case Const.STORE_SAMSUNG:
                link = "https://app.adjust.io/9jdr34?adgroup=" + appId
                        + "&redirect=http%3A%2F%2Fwww.samsungapps.com%2Fappquery%2FappDetail.as%3FappId%3Dcom.elbedor.android.citymaps2go";
                break;
            default:
                Logger.e("DeviceHelper.startGuideToCmtgUpsell", "store not found!");
        }

        if (link != null) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
            // If no app resolves the link, nothing happens; this avoids ActivityNotFoundException.
            if (webIntent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(webIntent);
            }
        }
    }

    /**
     * Builds an e-mail intent to contact support, with app and device details appended.
     *
     * @return the support intent, or null if building it failed early
     */
    public static Intent getSupportIntent(Context ctx, String subject, String text) {
        // Stays null only if constructing the intent throws. A later failure returns an intent
        // that may lack the subject or body.
        Intent emailIntent = null;
        try {
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            // A null subject is sent as an empty string.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : "");

            String appId = CityMaps2GoApplication.get().getPackageName();
            String appVersion = CityMaps2GoApplication.get().getAppVersionName() + " (" + CityMaps2GoApplication.get().getAppVersionCode() + ")";
            String sysVersion = Build.VERSION.RELEASE + " ( - SDK level " + CityMaps2GoApplication.get().getDeviceApiLevel() + ")";
            String sysModel = Build.MODEL;
            String footerText = String.format(
                    ctx.getResources().getString(
                            R.string.contact_elbedor_support_email_text, appId, appVersion, sysVersion, sysModel));
            // Caller text is separated from the device footer by a blank line; null text leaves
            // only the footer.
            emailIntent.putExtra(Intent.EXTRA_TEXT, (text != null ? text + "\n\n" : "") + footerText);

        } catch (Exception ex) {
            GoogleAnalyticsTracking.exception(ex, false);
            Logger.e("CommunitySettingsFragment::getSupportIntent", ex);
        }

        return emailIntent;
    }
}
