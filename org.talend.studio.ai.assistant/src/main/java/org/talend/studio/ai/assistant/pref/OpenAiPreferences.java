/*
 * Reads and writes one provider's chat settings in the plugin's preference store: the model name,
 * temperature, top-p and API key. All access goes through a single lazily created instance, and
 * initDefaults adds this provider's defaults to those of the parent class. The store has no null
 * form for these numbers, so the setters write -1 for null and the getters turn any negative value
 * back into null. The API key is stored encrypted and is decrypted on each read.
 */
package org.talend.studio.ai.assistant.pref;

import dev.langchain4j.model.openai.OpenAiChatModelName;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.cwm.helper.ConnectionHelper;
import org.talend.studio.ai.assistant.AiAssistantPlugin;

public class OpenAiPreferences extends CommonAiPreferences {

    /**
     * Built on the first get() call and reused after that, always with the store it was first
     * given.
     */
    private static OpenAiPreferences instance;

    public static OpenAiPreferences get() {
        if (instance == null) {
            instance = new OpenAiPreferences(AiAssistantPlugin.get().getPreferenceStore());
        } // else: cannot change store ...
        return instance;
    }

    protected OpenAiPreferences(IPreferenceStore prefStore) {
        super(prefStore);
    }

    static public class OpenAiPrefConstants {

        public static final String AI_MODEL = "openai_model"; //$NON-NLS-1$

        public static final String AI_KEY = "openai_key"; //$NON-NLS-1$

        public static final String AI_TEMPERATURE = "openai_temperature"; //$NON-NLS-1$

        public static final String AI_TOP_P = "openai_top_p"; //$NON-NLS-1$

    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        final IPreferenceStore pstore = getPreferenceStore();
        // The default is one of the rows in getSupportedAiModels, so getAiModelLabel finds it
        // there.
        pstore.setDefault(OpenAiPrefConstants.AI_MODEL, OpenAiChatModelName.GPT_4_1_MINI.toString());
        pstore.setDefault(OpenAiPrefConstants.AI_TEMPERATURE, 0.2d);
        pstore.setDefault(OpenAiPrefConstants.AI_TOP_P, 0.5d);
        // With this empty default, getApiKey returns an empty string until a key has been set.
        pstore.setDefault(OpenAiPrefConstants.AI_KEY, ""); //$NON-NLS-1$
    }

    /**
     * Any negative stored value gives null, which is the marker setTemperature writes. With
     * nothing stored, the default 0.2 comes back.
     */
    public Double getTemperature() {
        final IPreferenceStore pstore = getPreferenceStore();
        final double temperature = pstore.getDouble(OpenAiPrefConstants.AI_TEMPERATURE);
        if (temperature < 0d) {
            return null;
        }
        return temperature;
    }

    public void setTemperature(final Double temperature) {
        final IPreferenceStore pstore = getPreferenceStore();
        if (temperature == null) {
            pstore.setValue(OpenAiPrefConstants.AI_TEMPERATURE, -1); // Not possible to null value in DoubleFieldEditor
        } else {
            pstore.setValue(OpenAiPrefConstants.AI_TEMPERATURE, temperature.doubleValue());
        }
    }

    /**
     * Follows the same rule as getTemperature: a negative value means unset and gives null. The
     * default is 0.5.
     */
    public Double getTopP() {
        final IPreferenceStore pstore = getPreferenceStore();
        final double topP = pstore.getDouble(OpenAiPrefConstants.AI_TOP_P);
        if (topP < 0d) {
            return null;
        }
        return topP;
    }

    public void setTopP(final Double topP) {
        final IPreferenceStore pstore = getPreferenceStore();
        if (topP == null) {
            pstore.setValue(OpenAiPrefConstants.AI_TOP_P, -1); // Not possible to null value in DoubleFieldEditor
        } else {
            pstore.setValue(OpenAiPrefConstants.AI_TOP_P, topP.doubleValue());
        }
    }

    /**
     * A blank stored value gives an empty string without calling the decrypt helper. Any other
     * value is decrypted on every call.
     */
    public String getApiKey() {
        String apiKey = ""; //$NON-NLS-1$
        final String storedPassword = getPreferenceStore().getString(OpenAiPrefConstants.AI_KEY);

        if (StringUtils.isNotBlank(storedPassword)) {
            apiKey = ConnectionHelper.getDecryptPassword(storedPassword);
        }

        return apiKey;
    }

    /**
     * Only the encrypted form is stored, so read the key back through getApiKey rather than
     * straight from the store.
     */
    public void setApiKey(final String apiKey) {
        final String encryptedPassword = ConnectionHelper.getEncryptPassword(apiKey);
        getPreferenceStore().setValue(OpenAiPrefConstants.AI_KEY, encryptedPassword);
    }

    public String getAiModel() {
        final IPreferenceStore pstore = getPreferenceStore();
        return pstore.getString(OpenAiPrefConstants.AI_MODEL);
    }

    /**
     * Searches the value column (index 1) of the supported rows and returns the label in column 0.
     * A name not in the list is returned as it is. Each row here holds the same text twice, so a
     * match returns the stored name itself.
     */
    public String getAiModelLabel() {
        final String aiModel = getAiModel();
        final String[][] supportedAiModels = getSupportedAiModels();
        for (final String[] models : supportedAiModels) {
            if (StringUtils.equals(models[1], aiModel)) {
                return models[0];
            }
        }
        return aiModel;
    }

    public void setAiModel(final String model) {
        final IPreferenceStore pstore = getPreferenceStore();
        pstore.setValue(OpenAiPrefConstants.AI_MODEL, model);
    }

    /**
     * Each row is {label, value}. A new array is built on every call.
     */
    public String[][] getSupportedAiModels() {
        final String[][] supportAiModels = { { OpenAiChatModelName.GPT_5.toString(), OpenAiChatModelName.GPT_5.toString() },
                { OpenAiChatModelName.GPT_5_MINI.toString(), OpenAiChatModelName.GPT_5_MINI.toString() },
                { OpenAiChatModelName.GPT_4_1.toString(), OpenAiChatModelName.GPT_4_1.toString() },
                { OpenAiChatModelName.GPT_4_1_MINI.toString(), OpenAiChatModelName.GPT_4_1_MINI.toString() } };
        return supportAiModels;
    }
}
