/*
 * Keeps one process-wide Configs object in an atomic reference and loads it lazily from the
 * bundled classpath JSON on first use. startConfigUpdater can replace it by polling a URL on a
 * single-thread scheduler. Each poll sends If-Modified-Since from the last successful download, so
 * an unchanged file comes back as 304 and the current config stays. After clearConfig, the next
 * getConfig reloads the bundled default. The class also resolves the local host name and caches
 * the text of a bundled script.
 */
package org.talend.studio;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.config.Configs;

public class ConfigUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtil.class);

    private static final ConfigUtil INSTANCE = new ConfigUtil();

    private static final String DEFAULT_CONFIG_FILE = "config/config.json";

    private static final String HELPER_SCRIPT_FILE = "config/Helper.groovy";

    /**
     * Current configuration; null means it was never loaded or was cleared, and getConfig then
     * falls back to the classpath default.
     */
    private final AtomicReference<Configs> configAndMappingRef = new AtomicReference<>();

    /**
     * Last-Modified value of the last 200 response, in epoch milliseconds; while it is 0, no
     * If-Modified-Since header is sent.
     */
    private long lastModifiedTime = 0;

    private AtomicBoolean updateCheckerStarted = new AtomicBoolean();

    private StringBuilder builder = new StringBuilder();

    private static int CONFIG_DOWNLOAD_CONNECTION_TIMEOUT = 5 * 1000;

    private static int CONFIG_DOWNLOAD_READ_TIMEOUT = 5 * 1000;

    private static int CONFIG_DOWNLOAD_CHECK_INTERVAL = 10 * 60;

    /**
     * Single worker thread; a shut-down executor accepts no new tasks, so startConfigUpdater
     * replaces it after stopConfigUpdater.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private ConfigUtil() {
    }

    public static ConfigUtil getInstance() {
        return INSTANCE;
    }

    public void clearConfig() {
        configAndMappingRef.getAndSet(null);
    }

    public boolean isNotSupported(String connectorType) {
        return getConfig().getNotSupportedConnectorTypes().contains(connectorType);
    }

    /**
     * If another thread or the updater stores a value between the get and compareAndSet, that
     * value is kept, though this call still returns its own freshly loaded default.
     */
    public Configs getConfig() {
        Configs config = configAndMappingRef.get();
        if (config == null) {
            config = getDefaultConfig();
            configAndMappingRef.compareAndSet(null, config);
        }
        LOGGER.debug("config loaded, size: {}", config.getConfigs().length);
        return config;
    }

    public Configs getDefaultConfig() {
        // Parse errors are handled inside getConfig(InputStream), which returns null for them, so
        // this catch only covers failures from closing the stream.
        try (InputStream is = ConfigUtil.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIG_FILE);) {
            LOGGER.debug("Default config is loaded");
            return getConfig(is);
        } catch (IOException e) {
            LOGGER.error("Can not load default config from file: " + DEFAULT_CONFIG_FILE, e);
        }
        return null;
    }

    public Configs getConfig(InputStream is) {
        // Creates a new ObjectMapper on each call; the model classes' annotations make it ignore
        // unknown JSON properties, and any read or mapping error yields null instead of an
        // exception.
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(is, Configs.class);
        } catch (IOException e) {
            LOGGER.error("Can not load config", e);
        }
        return null;
    }

    public synchronized void startConfigUpdater(String urlStr, int interval) {
        LOGGER.info("url: {}, interval: {}", urlStr, interval);
        // Only one schedule may run at a time; a second start is ignored, even with a different
        // URL or interval, until stopConfigUpdater is called.
        if (updateCheckerStarted.get()) {
            LOGGER.info("updater was already started, url: {}, interval: {}", urlStr, interval);
            return;
        }
        if (interval <= 0) {
            interval = CONFIG_DOWNLOAD_CHECK_INTERVAL;
        }
        URL url;
        try {
            url = new URL(urlStr);
            // The first download runs synchronously on the caller's thread, bounded by the
            // 5-second connect and read timeouts. Because the scheduled task also starts with zero
            // delay, the URL is fetched twice at start.
            downloadAndUpdateConfig(url);
            if (scheduler.isShutdown()) {
                scheduler = Executors.newScheduledThreadPool(1);
            }
            scheduler.scheduleAtFixedRate(() -> {
                downloadAndUpdateConfig(url);
            }, 0, interval, TimeUnit.SECONDS);
            // Set only after scheduling succeeds, so a malformed URL leaves the updater stopped
            // and a later call can try again.
            updateCheckerStarted.set(true);
        } catch (MalformedURLException e) {
            LOGGER.error("Can not parse url: " + urlStr, e);
            return;
        }
        LOGGER.info("config updater thread started for url: {}", urlStr);
    }

    public synchronized void stopConfigUpdater() {
        if (!updateCheckerStarted.get()) {
            LOGGER.info("updater was already stopped");
            return;
        }
        scheduler.shutdown();
        updateCheckerStarted.set(false);
    }

    private Configs downloadAndUpdateConfig(URL url) {

        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            if (lastModifiedTime > 0) {
                con.setIfModifiedSince(lastModifiedTime);
            }
            con.setReadTimeout(CONFIG_DOWNLOAD_READ_TIMEOUT);
            con.setConnectTimeout(CONFIG_DOWNLOAD_CONNECTION_TIMEOUT);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Stored before parsing, so if the body fails to parse the old config is kept
                // while later requests still send this timestamp. getLastModified returns 0 when
                // the header is absent, which makes the next request unconditional.
                lastModifiedTime = con.getLastModified();
                InputStream is = con.getInputStream();
                Configs conf = getConfig(is);
                if (conf != null) {
                    configAndMappingRef.getAndSet(conf);
                }
                LOGGER.info("config file is updated, url: {}, lastModifiedTime: {}", url, Instant.ofEpochMilli(lastModifiedTime));
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                LOGGER.warn("config file is not modified since: {}", Instant.ofEpochMilli(lastModifiedTime));
            } else {
                LOGGER.error("Can not download config from url: {}, response code: {}, response message: {}", url,
                        con.getResponseCode(), con.getResponseMessage());
            }
        } catch (IOException e) {
            LOGGER.error("Can not download config from url: " + url, e);
        }
        return configAndMappingRef.get();
    }

    /**
     * Tries the JVM's resolver first, then the output of the hostname command, and falls back to
     * the literal localhost only when running the command fails.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // ignore
        }
        try (BufferedReader br =
                new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("hostname").getInputStream()))) {
            return br.readLine();
        } catch (IOException e) {
            LOGGER.error("Resolve localhost error", e);
            return "localhost";
        }
    }

    /**
     * Reads the bundled script once and caches it, joining lines with a newline and appending a
     * newline plus a space, so lines a and b give "a\nb\n ". Callers get the shared builder
     * itself, so appending to it changes what later calls return.
     */
    public synchronized StringBuilder readHelperScript() {
        if (this.builder.isEmpty()) {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(ConfigUtil.class.getClassLoader().getResourceAsStream(HELPER_SCRIPT_FILE)));) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (!this.builder.isEmpty()) {
                        this.builder.append("\n");
                    }
                    this.builder.append(line);
                }
                this.builder.append("\n ");
            } catch (IOException e) {
                LOGGER.error("Can not load script from file: " + HELPER_SCRIPT_FILE, e);
            }
        }
        return this.builder;
    }
}
