package org.talend.studio.ai.assistant.view;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.ITalendThemeService;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class StudioBrowserWidget extends Composite {

    private static final Logger LOGGER = Logger.getLogger(StudioBrowserWidget.class);

    /*
     * Default trusted host patterns: "talend.com" and "qlik.com" are essentially
     * Talend's product domains, so their subdomains (e.g. docs.talend.com) are also considered trusted.
     * Links under these domains can be opened directly; other hosts require the user to confirm in a dialog.
     */
    private static final Collection<String> DEFAULT_TRUSTED_HOSTS = List.of("talend.com", "qlik.com");

    private Map<String, Function<Map, Object>> studioFuncs = new HashMap<>();

    private String i18nPrefix = "";

    private Label errLabel;
    private Browser browser;

    private BrowserFunction studio_func_handler;

    private String currentUrl;

    // style used to create child browsers when the page requests new windows.
    // matches the browser style that was successfully used to create this widget.
    private int browserStyle = SWT.NONE;

    // true after the page reports it is ready (studio_func_handler is registered).
    private boolean pageReady = false;

    // true after the user has completed Talend login; gates business scripts.
    private boolean loginCompleted = false;

    // scripts waiting to be executed, flushed once the above conditions are met.
    private final List<String> pendingScripts = new ArrayList<>();

    // how many times we have already retried because the page never reported ready.
    private int pageReadyRetryCount = 0;

    // how many milliseconds to wait before assuming a (re)load failed to register
    // studio_func_handler and force a reload.
    private static final int PAGE_READY_WATCHDOG_MS = 5_000;

    // how many times to auto-retry the page load on a registration failure before giving up.
    private static final int MAX_PAGE_READY_RETRIES = 1;

    public StudioBrowserWidget(Composite parent, int style) {
        super(parent, style);
        createBrowser(this);
        initBrowser();
    }

    public void setI18nPrefix(String prefix) {
        this.i18nPrefix = prefix;
    }

    public void setBrowserUrl(String url) {
        // currentUrl is assigned before the delayed setUrl so the location listener sees the load
        // as same-document navigation and lets it proceed instead of opening it in the system
        // browser.
        currentUrl = url;
        pageReady = false;
        pendingScripts.clear();
        // a caller-initiated load is a fresh start; reset the retry budget.
        pageReadyRetryCount = 0;
        // load the url after a short delay
        getDisplay().timerExec(300, () -> {
            if (!this.isDisposed() && browser != null && !browser.isDisposed()) {
                browser.setUrl(url);
                // the "onPageReady" signal can be lost if studio_func_handler is re-registered
                // after the page has loaded (registration race). When that happens the page keeps
                // waiting and the chat input stays disabled. Reload the page if no ready signal
                // is observed within a short watchdog window.
                schedulePageReadyWatchdog(url);
            }
        });
    }

    private void schedulePageReadyWatchdog(String url) {
        getDisplay().timerExec(PAGE_READY_WATCHDOG_MS, () -> {
            if (this.isDisposed() || browser == null || browser.isDisposed()) {
                return;
            }
            // only act if nothing else has moved the page forward since this load was requested
            if (pageReady || !Strings.CS.equals(url, currentUrl)) {
                return;
            }
            // With MAX_PAGE_READY_RETRIES = 1 the first timeout reloads once and the second gives
            // up, about 10 seconds after the load started.
            if (pageReadyRetryCount >= MAX_PAGE_READY_RETRIES) {
                // we already auto-refreshed enough times; stop here.
                LOGGER.error("studio_func_handler never became ready for url after retry, giving up: " + url);
                return;
            }
            // page did not report ready in time -- most likely studio_func_handler was
            // re-registered while the page was loading. Reduce the registration race window:
            // drop anything queued against the broken handler and reload once.
            pageReadyRetryCount++;
            LOGGER.info("Page did not report ready within " + PAGE_READY_WATCHDOG_MS
                    + "ms (likely a studio_func_handler registration race on first load), reloading: " + url);
            pendingScripts.clear();
            browser.setUrl(url);
            schedulePageReadyWatchdog(url);
        });
    }

    /**
     * <p>
     * Create browser instance, falling back to the default browser and showing an error label if no browser
     * can be created.
     */
    private void createBrowser(Composite panel) {
        panel.setLayout(new FormLayout());
        FormData fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);
        try {
            try {
                browser = new Browser(panel, SWT.EDGE);
                // Recorded so browsers created for new-window requests use the same engine that
                // worked here.
                browserStyle = SWT.EDGE;
            } catch (SWTError e1) {
                // try default browser by default
                browser = new Browser(panel, SWT.NONE);
                browserStyle = SWT.NONE;
            }
            browser.setLayoutData(fd);
            if (!CommonsPlugin.isDebugMode()) {
                browser.setMenu(new Menu(browser)); // dummy menu to hide font, background menu
                browser.addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyPressed(KeyEvent e) {
                        // block page refresh (F5, Ctrl+R)
                        if ((e.keyCode == SWT.F5) || (e.stateMask == SWT.CTRL && e.keyCode == 'r')) {
                            e.doit = false;
                        }
                    }

                });
            }
        } catch (Throwable e1) {
            ExceptionHandler.process(e1);
            errLabel = new Label(panel, SWT.NONE);
            errLabel.setText("Failed to load browser, please install browser widget on your Operating System first");
            errLabel.setLayoutData(fd);
        }
    }

    private void initBrowser() {
        // init communication with js/ts
        registerHandlers();

        // register studio callable functions by js
        registerBuiltinFunctions();

        // open external links in the system browser instead of navigating away from the AI page
        registerExternalLinkHandler();
    }

    private void registerExternalLinkHandler() {
        if (browser == null || browser.isDisposed()) {
            return;
        }
        browser.addLocationListener(new LocationAdapter() {

            @Override
            public void changing(LocationEvent event) {
                // An http(s) url is external unless it equals currentUrl after stripping the
                // fragment and a trailing slash.
                if (!isExternalLocation(event.location)) {
                    // same document, anchor jump, or internal schemes: let the browser handle it
                    return;
                }
                // never navigate the AI page away; open the url in the user's default browser instead
                event.doit = false;
                openInSystemBrowser(event.location);
            }

        });

        /*
         * links opening a new window (e.g. target="_blank") get a hidden forwarder browser,
         * which opens the requested url in the system browser
         */
        browser.addOpenWindowListener(event -> {
            // The forwarder takes the place of a real window; the page never gets a visible popup.
            event.required = true;
            event.browser = createExternalLinkForwarder();
        });

    }

    /*
     * Create an invisible browser & browser's parent shell for links requested as a new window
     */
    private Browser createExternalLinkForwarder() {
        Shell hiddenShell = new Shell(getDisplay());
        Browser forwarder = new Browser(hiddenShell, browserStyle);
        forwarder.addLocationListener(new LocationAdapter() {

            @Override
            public void changing(LocationEvent event) {
                // never navigate the invisible forwarder either
                event.doit = false;
                openInSystemBrowser(event.location);
                // Only the first location change is used; the shell is disposed afterwards, and
                // disposeLater tolerates being called again by the timer below.
                disposeLater(hiddenShell);
            }

        });
        /*
         * Ensure dispose even if no location is ever set
         */
        getDisplay().timerExec(10_000, () -> disposeLater(hiddenShell));
        return forwarder;
    }

    private void disposeLater(Shell shell) {
        // Deferred so the shell is not disposed while its own browser is still dispatching the
        // location event.
        getDisplay().asyncExec(() -> {
            if (!shell.isDisposed()) {
                shell.dispose();
            }
        });
    }

    /*
     * Navigation for a location that does not need to be translated to an external launch:
     * 1. Non-http/https protocol: about:blank on initialization, data:/blob: URLs for in-browser content;
     * 2. Same-document navigation: anchors in the page like `#xxx`, or assigning the current url again;
     */
    private boolean isExternalLocation(String location) {
        if (StringUtils.isBlank(location)) {
            return false;
        }
        String normalized = location.trim().toLowerCase(Locale.ENGLISH);
        // internal schemes & initial page(about:blank) not handled
        if (normalized.startsWith("javascript:") || normalized.startsWith("about:")
                || normalized.startsWith("data:") || normalized.startsWith("blob:")) {
            return false;
        }
        // same-document navigation (anchors, repeated assignment of the current url) not handled
        if (isSameDocument(location)) {
            return false;
        }
        // Other schemes are not treated as external and are left to the browser.
        return normalized.startsWith("http://") || normalized.startsWith("https://") || normalized.startsWith("mailto:");
    }

    private boolean isSameDocument(String location) {
        if (StringUtils.isBlank(currentUrl)) {
            return false;
        }
        return stripFragment(currentUrl).equalsIgnoreCase(stripFragment(location));
    }

    private String stripFragment(String url) {
        String stripped = StringUtils.substringBefore(url.trim(), "#");
        // 去除末尾的 /
        return stripped.endsWith("/") ? stripped.substring(0, stripped.length() - 1) : stripped;
    }

    private void openInSystemBrowser(String url) {
        // Runs after the location listener returns, so the confirm dialog is not opened inside the
        // navigation callback.
        getDisplay().asyncExec(() -> {
            if (isDisposed()) {
                return;
            }
            try {
                // The blacklist is checked before the trust lists, so a blocked host stays blocked
                // even if it is trusted.
                if (isBlockedUrl(url)) {
                    Platform.getLog(getClass()).warn("Blocked url, it matches the blacklist: " + url);
                    return;
                }
                // trusted urls open directly, other urls require the user to confirm
                if (!isTrustedUrl(url) && !ExternalLinkConfirmDialog.confirm(getShell(), url)) {
                    return;
                }
                // A mailto: url has no host, so it never matches the trust lists and always needs
                // confirmation.
                if (!Program.launch(url)) {
                    Platform.getLog(getClass()).warn("Failed to open url in system browser: " + url);
                }
            } catch (Throwable e) {
                ExceptionHandler.process(new Exception(String.format("Failed to open url: %s", url), e));
            }
        });
    }

    /**
     * Blacklist of host patterns (plugin developer configuration).
     * Any url whose host matches one of these patterns is blocked and will not be opened, even if it is trusted.
     *
     * @return host patterns; empty by default, override to provide your own
     */
    protected Collection<String> getUrlBlacklist() {
        return Collections.emptyList();
    }

    /**
     * Whitelist of trusted host patterns (plugin developer configuration).
     * Urls matching this whitelist (as well as the built-in {@link #DEFAULT_TRUSTED_HOSTS}) are opened directly
     * without a confirm dialog.
     *
     * @return host patterns; empty by default, override to provide your own
     */
    protected Collection<String> getUrlWhitelist() {
        return Collections.emptyList();
    }

    private boolean isBlockedUrl(String url) {
        return matchesHostPatterns(url, getUrlBlacklist());
    }

    private boolean isTrustedUrl(String url) {
        return matchesHostPatterns(url, DEFAULT_TRUSTED_HOSTS) || matchesHostPatterns(url, getUrlWhitelist());
    }

    private boolean matchesHostPatterns(String url, Collection<String> hostPatterns) {
        if (hostPatterns == null || hostPatterns.isEmpty()) {
            return false;
        }
        String host = extractHost(url);
        if (StringUtils.isBlank(host)) {
            return false;
        }
        // a pattern matches the host itself and all of its subdomains
        return hostPatterns.stream().filter(StringUtils::isNotBlank).map(pattern -> pattern.trim().toLowerCase(Locale.ENGLISH))
                .anyMatch(pattern -> host.equals(pattern) || host.endsWith("." + pattern));
    }

    private String extractHost(String url) {
        try {
            // A malformed url makes URI.create throw; it is logged and treated as having no host,
            // so it matches no pattern.
            String host = URI.create(url.trim()).getHost();
            return host == null ? null : host.toLowerCase(Locale.ENGLISH);
        } catch (Throwable e) {
            Platform.getLog(getClass()).warn("Failed to parse url: " + url, e);
            return null;
        }
    }

    /**
     * call ui function
     *
     * @param funcName function name defined in talend/web/js, case sensitive
     * @param funcArgs arguments that are json serializable
     * @throws Throwable error if get
     */
    public void callUiFunction(String funcName, Map funcArgs) throws Throwable {
        // The Base64 argument cannot contain a quote, so it is safe inside the single-quoted
        // literal; funcName is inserted as is and must not contain a single quote. A null funcArgs
        // becomes an empty string.
        String scriptCallTemplate = "window.%s('%s', '%s');";
        StringBuilder paramStrBuffer = new StringBuilder();
        if (funcArgs != null) {
            String funcArgStr = ExtensionUtils.objMapper.writeValueAsString(funcArgs);
            paramStrBuffer.append(Base64.getEncoder().encodeToString(funcArgStr.getBytes(StandardCharsets.UTF_8)));
        }
        String clientCall = String.format(scriptCallTemplate, "ui_func_handler", funcName, paramStrBuffer.toString());

        Display display = (browser != null && !browser.isDisposed()) ? browser.getDisplay() : null;
        if (display == null || display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> {
            if (isDisposed() || browser == null || browser.isDisposed()) {
                return;
            }
            try {
                // The check works on the generated call, but the underscores in the listed names
                // are not in the Base64 alphabet, so only funcName can match.
                if (isExecutableBeforeLogin(clientCall)) {
                    // let the newest pre-login call supersede any one still waiting to run.
                    // otherwise a queued, now-stale call (e.g. a setInputBoxEnabled(false) issued
                    // moments earlier) would flush after login and keep the input box disabled
                    // even though everything has already settled. pre-login functions are
                    // idempotent level setters, so dropping the older one is safe.
                    discardPendingCallsFor(funcName);
                }
                // before the page reported ready / user logged in the page is not ready to
                // accept most commands -- queue it; it will be executed once the page is ready
                // and, if required, the user has logged in.
                if (pageReady && (loginCompleted || isExecutableBeforeLogin(clientCall))) {
                    browser.execute(clientCall);
                } else {
                    // Queued calls keep their arrival order and are run in that order later.
                    pendingScripts.add(clientCall);
                }
            } catch (Throwable e) {
                ExceptionHandler.process(new Exception(String.format("Failed to run script: %s", clientCall), e));
            }
        });
    }

    /**
     * Drop queued (not-yet-executed) calls targeting the given function, so a single function can only
     * have one waiting invocation (the latest). Used for pre-login functions, which are idempotent.
     */
    private void discardPendingCallsFor(String funcName) {
        String marker = "'" + funcName + "'";
        // A Base64 argument has no quotes, so the quoted marker only matches the function-name
        // argument of a queued call.
        pendingScripts.removeIf(pending -> pending.contains(marker));
    }

    /**
     * Evaluate a javascript snippet in the browser and return the result directly (does not wait for login
     * state). Returns null if the page is not ready yet or the evaluation fails.
     */
    public Object evaluate(String script) {
        // There is no queueing here, and a null result cannot be told apart from a script that
        // itself returns null.
        if (browser == null || browser.isDisposed() || !pageReady) {
            return null;
        }
        try {
            return browser.evaluate(script);
        } catch (Throwable e) {
            ExceptionHandler.process(new Exception(String.format("Failed to evaluate script: %s", script), e));
            return null;
        }
    }

    /*
     * Run the pending scripts allowed in the current state, asynchronously on the UI thread
     */
    private synchronized void flushPendingScripts() {
        Display display = (browser != null && !browser.isDisposed()) ? browser.getDisplay() : null;
        if (display == null || display.isDisposed()) {
            return;
        }
        // Deferred so the scripts run after the current studio_func_handler callback returns
        // instead of inside it.
        display.asyncExec(() -> {
            if (isDisposed() || browser == null || browser.isDisposed()) {
                return;
            }
            if (pendingScripts.isEmpty()) {
                return;
            }
            // flush only scripts that are allowed to run in the current state,
            // keep the rest queued until login completes
            List<String> scriptsToRun = new ArrayList<>();
            // Entries are removed through the iterator during the scan; the scripts are executed
            // afterwards in queue order, and scripts that are not allowed stay queued.
            Iterator<String> it = pendingScripts.iterator();
            while (it.hasNext()) {
                String script = it.next();
                if (loginCompleted || isExecutableBeforeLogin(script)) {
                    scriptsToRun.add(script);
                    it.remove();
                }
            }
            scriptsToRun.forEach(browser::execute);
        });
    }

    private boolean isExecutableBeforeLogin(String script) {
        // front-end commands allowed before login:
        // studio_login_status: lets the front-end know the current login status
        // studio_change_window_mode: let the front-end change its adaptive style
        // studio_show_message: let the front-end show messages (like toast)
        // set_input_box_enabled: lets the front-end know the input box status
        return script.contains("studio_login_status") || script.contains("studio_change_window_mode")
                || script.contains("studio_show_message") || script.contains("set_input_box_enabled");
    }

    public void registerStudioFunction(String funcName, Function<Map, Object> func) {
        // A later registration under the same name replaces the earlier one, including the
        // built-in functions.
        studioFuncs.put(funcName, func);
    }

    private void registerBuiltinFunctions() {
        registerStudioFunction("i18nInit", args -> {
            List<String> keys = (List<String>) args.get("keys");
            Map<String, Object> ret = new HashMap<>();
            ret.put("lang", Locale.getDefault().getLanguage());
            Map<String, String> i18nMap = new HashMap<>();
            ret.put("i18n", i18nMap);
            for (String curKey : keys) {
                // The key is trimmed only for the lookup; the map keeps the key as the page sent
                // it, so the page finds its own key.
                String trans = Messages.getString(i18nPrefix + curKey.trim());
                i18nMap.put(curKey, trans);
            }
            return ret;
        });
        // signal from the page that the front-end code is fully loaded and
        // studio_func_handler is fully registered. Scripts queued before this point are now safe to run.
        registerStudioFunction("onPageReady", args -> {
            // Set before flushing, so calls arriving afterwards run directly instead of being
            // queued.
            pageReady = true;
            flushPendingScripts();
            return null;
        });
        // signal from the page that the user has completed Talend login.
        // scripts queued before this point are now safe to run.
        registerStudioFunction("onLoginCompleted", args -> {
            // Queued calls for other functions can only run once pageReady is also true, so this
            // flush may leave them waiting until onPageReady.
            loginCompleted = true;
            flushPendingScripts();
            return null;
        });
        registerStudioFunction("getTheme", args -> {
            boolean isDarkTheme = false;
            try {
                isDarkTheme = ITalendThemeService.get().isDarkModeTheme();
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
            // If the theme service fails, the result falls back to "light".
            String themeCookieValue = "light";
            if (isDarkTheme) {
                themeCookieValue = "dark";
            }
            return themeCookieValue;
        });
    }

    private void registerHandlers() {
        if (browser == null || browser.isDisposed()) {
            return;
        }

        // function name is a handler for ts callStudioFunction
        studio_func_handler = new BrowserFunction(browser, "studio_func_handler") {

            @Override
            public Object function(Object[] arguments) {
                // The page passes the function name first and its arguments as a JSON string
                // second.
                String funcName = (String) arguments[0];
                Function<Map, Object> func = studioFuncs.getOrDefault(funcName, null);
                if (func == null) {
                    Platform.getLog(getClass()).warn("No function found for name: " + funcName);
                    // An unknown name returns null without encoding, unlike the empty string that
                    // a found function returns for a null result.
                    return null;
                }
                String funcArgStr = (String) arguments[1];
                Map funcArgs = null;
                if (StringUtils.isNotBlank(funcArgStr)) {
                    try {
                        // If the arguments cannot be parsed, the function is still called with
                        // null arguments.
                        funcArgs = ExtensionUtils.objMapper.readValue(funcArgStr, Map.class);
                    } catch (Throwable e) {
                        Platform.getLog(getClass()).error("Failed to parse function args: " + funcArgStr, e);
                    }
                }
                Object result = func.apply(funcArgs);
                String resultStr = null;
                if (result == null) {
                    // A null result becomes "", which is encoded as an empty Base64 string.
                    result = "";
                }
                if (ExtensionUtils.isSimpleType(result.getClass())) {
                    resultStr = String.valueOf(result);
                } else {
                    try {
                        resultStr = ExtensionUtils.objMapper.writeValueAsString(result);
                    } catch (Throwable e) {
                        Platform.getLog(getClass()).error("Failed to serialize function result: " + result, e);
                    }
                }
                // The result is always returned as Base64 of the UTF-8 text, the same encoding
                // callUiFunction uses for arguments sent to the page.
                String encodedStr = Base64.getEncoder().encodeToString(resultStr.getBytes(StandardCharsets.UTF_8));
                return encodedStr;
            }
        };

    }

}
