/*
 * Builds one app-wide Configuration on first request and serves it through static accessors. The
 * first getConfiguration call starts from a default Configuration. It then reads hex-encoded,
 * AES-encrypted JSON from the configs/config file in app storage, or from the bundled config asset
 * if that fails, and passes any result to copy. Finally it replaces the ad unit list with three
 * fixed entries and sets the native ad interval to 0. init must run before any static accessor,
 * since getInstance returns null until then.
 */
package com.lordavia.watermark.config;

import android.content.Context;

import com.google.gson.Gson;
import com.lordavia.watermark.util.AesUtil;
import com.lordavia.watermark.util.FileUtils;
import com.lordavia.watermark.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConfigManager extends BaseConfig {
    private static ConfigManager instance;

    /**
     * Held weakly, so getContext returns null after the context has been garbage-collected.
     */
    private WeakReference<Context> contextRef;

    public ConfigManager(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Context getContext() {
        return contextRef.get();
    }

    private static String lastUpdateTimeKey = "_config_last_update_time";
    private Configuration configuration;

    private Configuration createConfiguration() {
        return new Configuration();
    }

    private File getConfigFile() {
        File configDir = FileUtils.getStorageDir(getContext(), "configs");
        return new File(configDir, "config");
    }

    /**
     * Reads the whole stream as UTF-8 hex text and closes it, decrypts the text, then maps the JSON
     * to Configuration.
     * Decryption errors become IOException, so both loaders treat them like a missing config.
     */
    private Configuration parseConfiguration(InputStream in) throws IOException {
        Configuration ret = null;
        String text;
        try {
            text = readStream(in);
        } finally {
            // Closing in finally releases the file or asset stream even when reading throws.
            in.close();
        }
        try {
            text = AesUtil.decrypt("YOUR_CONFIG_KEY", text);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        if (text != null) {
            Gson gson = new Gson();
            ret = gson.fromJson(text, Configuration.class);
        }
        return ret;
    }

    private Configuration loadFromFile() {
        Configuration ret = null;
        File configFile = getConfigFile();
        // A missing file is not an error; the null result sends getConfiguration on to the bundled
        // asset.
        if (configFile.exists()) {
            try {
                ret = parseConfiguration(new FileInputStream(configFile));
            } catch (Exception ex) {
                Logger.logError("NetworkConfig", ex.getMessage());
            }
        }
        return ret;
    }

    private Configuration loadFromAssets() {
        Configuration ret = null;
        try {
            // Failures here also yield null, which leaves the default Configuration in place.
            ret = parseConfiguration(getContext().getResources().getAssets().open("config"));
        } catch (Exception ex) {
            Logger.logError("NetworkConfig", ex.getMessage());
        }
        return ret;
    }

    private String readStream(InputStream stream) throws IOException {

        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];

        while (true) {

            final int read = stream.read(buffer);

            if (-1 == read) {

                break;

            }
            output.write(buffer, 0, read);

        }
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 4096-byte reads is decoded intact.
        return new String(output.toByteArray(), "UTF-8");
    }

    /**
     * Synchronized so that concurrent first calls build the configuration only once; the result is
     * cached and never reloaded.
     */
    public synchronized Configuration getConfiguration() {

        if (configuration == null) {
            configuration = createConfiguration();
            Configuration internalConf = loadFromFile();
            // File first, then asset; a loaded result is passed to copy on the fresh default
            // object rather than replacing it.
            if (internalConf == null)
                internalConf = loadFromAssets();
            if (internalConf != null) {
                configuration.copy(internalConf);
            }
            // Both sides are the same literal, so this block always runs and replaces any ad units
            // that came from the loaded config.
            if ("google_play_free".equals("google_play_free")) {
                List<AdUnit> adUnits = new ArrayList<>();
                AdUnit adUnit = new AdUnit();
                // This unit keeps the default network, admob, and carries an ad unit id; the two
                // below carry placement ids instead.
                adUnit.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
                adUnits.add(adUnit);

                adUnit = new AdUnit();
                adUnit.setNetwork("facebook");
                adUnit.setPlacementId("YOUR_FACEBOOK_PLACEMENT_ID");
                adUnits.add(adUnit);

                adUnit = new AdUnit();
                adUnit.setNetwork("facebook_exit");
                adUnit.setPlacementId("YOUR_FACEBOOK_EXIT_PLACEMENT_ID");
                adUnits.add(adUnit);

                configuration.setAdditionalAdUnits(adUnits);
            }
            // Overrides whatever interval was loaded.
            configuration.setListNativeAdInterval(0);
        }
        return configuration;
    }

    public static boolean isShowAd() {
        return getInstance().getConfiguration().isShowAd();
    }

    public static boolean isShowBanner() {
        return getInstance().getConfiguration().isShowBanner();
    }
    public static int getListNativeAdInterval() {
        return getInstance().getConfiguration().getListNativeAdInterval();
    }

    public static String getInterstitialUnitId() {
        return getInstance().getConfiguration().getInterstitialUnitId();
    }

    public static String getBannerUnitId() {
        return getInstance().getConfiguration().getBannerUnitId();
    }
    public static String getNativeUnitId() {
        return getInstance().getConfiguration().getNativeUnitId();
    }
    public static String getAdAppId() {
        return getInstance().getConfiguration().getAdAppId();
    }
    public static String getAppShareIconUrl() {
        return getInstance().getConfiguration().getAppShareIconUrl();
    }
    /**
     * Scans the list in order and returns the first unit whose network equals adNetwork. Returns
     * null when the list is null or nothing matches; each unit's network must be non-null.
     */
    public static AdUnit findAdUnit(String adNetwork) {
        AdUnit ret = null;
        List<AdUnit> adUnits = getInstance().getConfiguration().getAdditionalAdUnits();
        if (adUnits != null) {
            for(AdUnit adUnit:adUnits) {
                if (adUnit.getNetwork().equals(adNetwork)) {
                    ret = adUnit;
                    break;
                }
            }
        }
        return ret;
    }
    public static void init(Context context) {
        // Only the first call creates the manager; later calls are ignored, even with a different
        // context.
        if (instance == null) {
            instance = new ConfigManager(context);
        }
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Only admob-style units carry adUnitId. getAdUnitId("admob") returns the configured id, while
     * getAdUnitId("facebook") finds a unit but returns null because that unit holds only a
     * placement id.
     */
    public static String getAdUnitId(String adNetwork) {
        String ret = null;
        AdUnit adUnit = findAdUnit(adNetwork);
        if (adUnit != null) {
            ret = adUnit.getAdUnitId();
        }
        return ret;
    }
}
