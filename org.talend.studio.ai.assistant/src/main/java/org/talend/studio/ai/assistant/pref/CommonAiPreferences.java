/*
 * Wraps the plugin preference store for the settings shared by all AI providers. The constructor
 * registers defaults, so every getter returns a sensible value before anything is stored. Two
 * integer limits can be overridden by JVM system properties that use the same names as their
 * preference keys. It also builds the {label, value} arrays that the preference combos use for
 * providers and languages.
 */
package org.talend.studio.ai.assistant.pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.AiAssistantPlugin;
import org.talend.studio.ai.assistant.i18n.Messages;

public class CommonAiPreferences {

    public static class CommonPrefConstants {
        public static final String AI_PROVIDER = "ai_provider";
        public static final String TOKEN_USAGE = "token_usage";
        public static final String EXPORT_CHAT_DATA = "export_chat_data";
        public static final String CONVERSATION_COMPRESS_SIZE = "conversation_compress_size";

        /**
         * allow to set {@code -Dmax_tool_call_times=} to override the default value by configuration
         */
        public static final String MAX_TOOL_CALL_TIMES = "max_tool_call_times";

        /**
         * store the prefered answer lang{@link java.util.Locale}, store it as language short tag, e.g. {@code en}
         */
        public static final String ANSWER_LANG = "answer_lang";

        /**
         * automatic answer lang, follow {@link java.util.Locale#getDefault()}
         */
        public static final String ANSWER_LANG_AUTO = "auto";
    }

    private IPreferenceStore prefStore;

    /**
     * Created by get() with the plugin's preference store on first use.
     */
    private static CommonAiPreferences instance;

    public static CommonAiPreferences get() {
        if (instance == null) {
            instance = new CommonAiPreferences(AiAssistantPlugin.get().getPreferenceStore());
        }

        return instance;
    }

    /**
     * Defaults are registered here, so they exist as soon as an instance does.
     */
    protected CommonAiPreferences(IPreferenceStore prefStore) {
        this.prefStore = prefStore;
        initDefaults();
    }

    protected void initDefaults() {
        IPreferenceStore preferenceStore = getPreferenceStore();

        // Stored as the enum name, which AiAssistantPrefPage.getAiProvider turns back into the
        // enum with valueOf.
        preferenceStore.setDefault(CommonPrefConstants.AI_PROVIDER, getDefaultAiProvider().name());

        preferenceStore.setDefault(CommonPrefConstants.TOKEN_USAGE, false);
        // Uses the JVM default locale's language at construction time, for example "en" when the
        // default is en_US.
        preferenceStore.setDefault(CommonPrefConstants.ANSWER_LANG, getDefaultLang().getLanguage());
        preferenceStore.setDefault(CommonPrefConstants.EXPORT_CHAT_DATA, false);
        preferenceStore.setDefault(CommonPrefConstants.CONVERSATION_COMPRESS_SIZE, 200);
        preferenceStore.setDefault(CommonPrefConstants.MAX_TOOL_CALL_TIMES, 50);
    }

    protected IPreferenceStore getPreferenceStore() {
        return prefStore;
    }

    /**
     * Resolution: a blank value or "auto" gives the JVM default locale, and anything else is
     * parsed as a language tag. Example: "fr" gives French. Locale.forLanguageTag does not return
     * null, so the fallback below applies only to a blank value.
     */
    public Locale getLang() {
        String answerLang = getPreferenceStore().getString(CommonPrefConstants.ANSWER_LANG);

        Locale locale = null;

        if (StringUtils.isNotBlank(answerLang)) {
            if (StringUtils.equals(answerLang, CommonPrefConstants.ANSWER_LANG_AUTO)) {
                return getDefaultLang();
            }
            locale = Locale.forLanguageTag(answerLang);
        }

        if (locale == null) {
            locale = getDefaultLang();
        }

        return locale;
    }

    public void setLang(Locale locale) {
        if (locale != null) {
            // Stores the full tag, for example "en-US", while the defaults and the combo use the
            // bare language "en"; getLang parses both forms.
            getPreferenceStore().setValue(CommonPrefConstants.ANSWER_LANG, locale.toLanguageTag());
        }
    }

    public void setLang(String langTag) {
        // Blank tags are ignored, and the current value is kept.
        if (StringUtils.isNotBlank(langTag)) {
            getPreferenceStore().setValue(CommonPrefConstants.ANSWER_LANG, langTag);
        }
    }

    private static Locale getDefaultLang() {
        return Locale.getDefault();
    }

    /**
     * @return true if display token usages
     */
    public boolean isTokenUsage() {
        return getPreferenceStore().getBoolean(CommonPrefConstants.TOKEN_USAGE);
    }

    public boolean isExportLogWithChatData() {
        return true;
    }

    public int getMaxToolCallTimes() {
        // The system property takes precedence. Example: -Dmax_tool_call_times=80 gives 80, while
        // a non-numeric value is logged and the stored value is used instead (default 50).
        if (System.getProperty(CommonPrefConstants.MAX_TOOL_CALL_TIMES) != null) {
            try {
                return Integer.parseInt(System.getProperty(CommonPrefConstants.MAX_TOOL_CALL_TIMES));
            } catch (Throwable t) {
                ExceptionHandler.process(t);
            }
        }
        return getPreferenceStore().getInt(CommonPrefConstants.MAX_TOOL_CALL_TIMES);
    }

    public int getConversationCompressSize() {
        // Same override rule as getMaxToolCallTimes, with a stored default of 200.
        if (System.getProperty(CommonPrefConstants.CONVERSATION_COMPRESS_SIZE) != null) {
            try {
                return Integer.parseInt(System.getProperty(CommonPrefConstants.CONVERSATION_COMPRESS_SIZE));
            } catch (Throwable t) {
                ExceptionHandler.process(t);
            }
        }
        return getPreferenceStore().getInt(CommonPrefConstants.CONVERSATION_COMPRESS_SIZE);
    }

    public String getAiProvider() {
        // Raw enum name; callers convert it with valueOf.
        return getPreferenceStore().getString(CommonPrefConstants.AI_PROVIDER);
    }

    public void setAiProvider(String provider) {
        getPreferenceStore().setValue(CommonPrefConstants.AI_PROVIDER, provider);
    }

    public static AiAssistantConst.AiProvider getDefaultAiProvider() {
        return AiAssistantConst.AiProvider.QlikLlmGateway;
    }

    /**
     * QlikLlmGateway is always listed first, and OpenAi is added only when AiOptions enables it.
     * Each pair is {label, enum name}, the entry format ComboFieldEditor takes.
     */
    public String[][] getSupportAiProviders() {
        List<String[]> providers = new ArrayList<>();

        providers.add(new String[] { Messages.getString("CommonAiPreferences.provider.qlikLlmGateway"), AiAssistantConst.AiProvider.QlikLlmGateway.name() });

        if (AiAssistantConst.AiOptions.isOpenAiEnabled()) {
            providers.add(new String[] { Messages.getString("CommonAiPreferences.provider.openAi"), AiAssistantConst.AiProvider.OpenAi.name() });
        }

        return providers.toArray(new String[0][]);
    }

    /**
     * Each language name is displayed in that language.
     * @return a list of supported languages as pairs of {display name, language tag}
     */
    public String[][] getSupportLangs() {
        // Each name is rendered in its own language, so the French row reads "français" with the
        // value "fr". getLanguage drops the country, so the Chinese row's value is "zh".
        String[][] supportLangs = {
                { Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH), Locale.ENGLISH.getLanguage() },
                { Locale.FRENCH.getDisplayLanguage(Locale.FRANCE), Locale.FRENCH.getLanguage() },
                { Locale.GERMAN.getDisplayLanguage(Locale.GERMANY), Locale.GERMAN.getLanguage() },
                { Locale.JAPANESE.getDisplayLanguage(Locale.JAPAN), Locale.JAPANESE.getLanguage() },
                { Locale.SIMPLIFIED_CHINESE.getDisplayLanguage(Locale.CHINA), Locale.SIMPLIFIED_CHINESE.getLanguage() } };
        return supportLangs;
    }
}
