/*
 * Preference page that shows field editors bound to the plugin preference store: a model combo for
 * the QlikLlmGateway provider and an answer-language combo. Each combo subclass writes only a
 * value the user actually changed, and it resets the key to its default when the chosen value
 * equals that default. performOk stores the editors and then refreshes the answer view, if one
 * exists, so it picks up the new settings. Static helpers read the selected provider from
 * CommonAiPreferences and route model queries and updates to OpenAiPreferences or
 * QlikLlmGatewayPreferences. buildPreferencesMap gathers the current settings into an ordered
 * label-to-value map.
 */
package org.talend.studio.ai.assistant.pref;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.AiAssistantPlugin;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.view.QlikAnswerView;

/**
 * Main class to define and handle all AI related preferences
 */

public class AiAssistantPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Assigned in createQlikLlmGatewaySettings; the anonymous subclass refers to it through this
     * field.
     */
    private StudioEditableComboFieldEditor qlikLlmGatewayModels;
    /**
     * One-element array used as a mutable holder that the anonymous subclass can write to; it
     * holds the model set in doLoad or by the latest change.
     */
    private String[] qlikLlmGatewayModelsValue = new String[1];

    private StudioComboFieldEditor languageCombo;

    public AiAssistantPrefPage() {
        // GRID lays the field editors out as label and control columns.
        super(GRID);
        setPreferenceStore(AiAssistantPlugin.get().getPreferenceStore());
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    /**
     * LinkedHashMap keeps the entries in the order they are put. Only the OpenAi and
     * QlikLlmGateway providers add their own entries, and getAiProvider throws if the stored
     * provider string is not an enum name.
     */
    public static Map<String, Object> buildPreferencesMap() {
        Map<String, Object> prefMap = new LinkedHashMap<String, Object>();
        AiAssistantConst.AiProvider aiProvider = getAiProvider();
        String aiModel = getAiModel(aiProvider);

        prefMap.put("AI Provider", aiProvider.name());
        prefMap.put("AI Model", aiModel);
        prefMap.put("Token Usage", CommonAiPreferences.get().isTokenUsage());
        // isExportLogWithChatData always returns true, so this entry is always true.
        prefMap.put("Export chat data", CommonAiPreferences.get().isExportLogWithChatData());

        prefMap.put("Answer Language", CommonAiPreferences.get().getLang());
        if (AiAssistantConst.AiProvider.OpenAi.equals(aiProvider)) {
            Double temperature = OpenAiPreferences.get().getTemperature();
            Double topP = OpenAiPreferences.get().getTopP();
            prefMap.put("OpenAI Temperature", temperature);
            prefMap.put("OpenAI Top P", topP);
        } else if (AiAssistantConst.AiProvider.QlikLlmGateway.equals(aiProvider)) {
            double temperature = QlikLlmGatewayPreferences.get().getTemperature();
            prefMap.put("Qlik LLM Gateway Temperature", temperature);
        }

        return prefMap;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs after super.initialize(), which has loaded every field editor from the store.
        refreshAiDetailsPanel(AiAssistantConst.AiProvider.valueOf(CommonAiPreferences.get().getAiProvider()));
    }

    private void refreshAiDetailsPanel(AiAssistantConst.AiProvider provider) {
        getFieldEditorParent().layout();
    }

    private void createQlikLlmGatewaySettings(Composite aiDetailsPanel) {
        // The supported model pairs become the combo entries, and the final true is passed as
        // addCustomEntry.
        qlikLlmGatewayModels = new StudioEditableComboFieldEditor("qlik_llm_gateway_model", Messages.getString("AiAssistantPrefPage.model"),
                QlikLlmGatewayPreferences.get().getSupportedAiModels(), aiDetailsPanel, true) {

            @Override
            protected void doLoad() {
                // After the stored value loads, the selection is reset to the label of the current
                // provider's model, taken from the provider preferences rather than the raw key.
                super.doLoad();
                String aiModel = getAiModel(getAiProvider());
                String aiModelLabel = getAiModelLabel(getAiProvider());
                qlikLlmGatewayModelsValue[0] = aiModel;
                qlikLlmGatewayModels.updateComboForValue(aiModelLabel);
                // the model is fixed by system property, so it can't be changed here
                if (StringUtils.isNotBlank(System.getProperty("qlik.llmgateway.model"))) {
                    // Only disables the control; the loaded value stays visible.
                    qlikLlmGatewayModels.setEnabled(false, aiDetailsPanel);
                }
            }

            @Override
            protected void valueChanged(String oldValue, String newValue) {
                super.valueChanged(oldValue, newValue);
                // Keeps the holder in step with every user change.
                qlikLlmGatewayModelsValue[0] = newValue;
            }
        };

        // Registering the editor lets the page drive its load, store and default cycle.
        addField(qlikLlmGatewayModels);
    }

    @Override
    protected void performApply() {
        super.performApply();
    }

    @Override
    public boolean performOk() {
        // super.performOk stores all registered field editors, so the view refresh below sees the
        // saved values. The refresh is skipped when no view instance exists.
        if (super.performOk()) {
            QlikAnswerView inst = QlikAnswerView.getInst();
            if (inst != null) {
                inst.refreshPage();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The store default set by CommonAiPreferences makes an unset key return QlikLlmGateway; an
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    public static AiAssistantConst.AiProvider getAiProvider() {
        String providerStr = CommonAiPreferences.get().getAiProvider();
        return AiAssistantConst.AiProvider.valueOf(providerStr);
    }

    /**
     * Returns null for any provider other than the two handled here.
     */
    public static String getAiModel(AiAssistantConst.AiProvider provider) {
        if (AiAssistantConst.AiProvider.OpenAi.equals(provider))
            return OpenAiPreferences.get().getAiModel();
        else if (AiAssistantConst.AiProvider.QlikLlmGateway.equals(provider)) {
            return QlikLlmGatewayPreferences.get().getAiModel();
        }
        return null;
    }

    public static String getAiModelLabel(AiAssistantConst.AiProvider provider) {
        if (AiAssistantConst.AiProvider.OpenAi.equals(provider)) {
            return OpenAiPreferences.get().getAiModelLabel();
        } else if (AiAssistantConst.AiProvider.QlikLlmGateway.equals(provider)) {
            return QlikLlmGatewayPreferences.get().getAiModelLabel();
        }
        return null;
    }

    /**
     * Returns an empty array, never null, for providers other than the two handled here.
     */
    public static String[][] getSupportedAiModels(AiAssistantConst.AiProvider provider) {
        if (AiAssistantConst.AiProvider.OpenAi.equals(provider)) {
            return OpenAiPreferences.get().getSupportedAiModels();
        } else if (AiAssistantConst.AiProvider.QlikLlmGateway.equals(provider)) {
            return QlikLlmGatewayPreferences.get().getSupportedAiModels();
        }
        return new String[0][];
    }

    /**
     * Any other provider is ignored, and nothing is stored.
     */
    public static void chooseAiModel(AiAssistantConst.AiProvider provider, String model) {
        if (AiAssistantConst.AiProvider.OpenAi.equals(provider)) {
            OpenAiPreferences.get().setAiModel(model);
        } else if (AiAssistantConst.AiProvider.QlikLlmGateway.equals(provider)) {
            QlikLlmGatewayPreferences.get().setAiModel(model);
        }
    }

    @Override
    protected void createFieldEditors() {
        // Creation order sets the order on the page: the model combo first, then the language
        // combo.
        createQlikLlmGatewaySettings(getFieldEditorParent());

        // The key "answer_lang" matches CommonPrefConstants.ANSWER_LANG, and the entries are
        // {display name, language tag} pairs.
        languageCombo = new StudioComboFieldEditor("answer_lang", Messages.getString("AiAssistantPrefPage.language"),
                CommonAiPreferences.get().getSupportLangs(), getFieldEditorParent());
        addField(languageCombo);
    }

    /**
     * Combo that stores only a changed value, and resets the preference to default when the default value is selected.
     */
    private class StudioComboFieldEditor extends ComboFieldEditor {

        /**
         * Stays null until the user picks a value, so loading alone never causes doStore to write.
         */
        private String newValue = null;

        public StudioComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent) {
            super(name, labelText, entryNamesAndValues, parent);
        }

        @Override
        protected void doStore() {
            IPreferenceStore preferenceStore = getPreferenceStore();
            String existingValue = preferenceStore.getString(getPreferenceName());

            // Example: the store holds "fr" and the default is "en". Picking "en" calls
            // setToDefault, which removes the explicit value; picking "de" writes "de"; picking
            // "fr" writes nothing.
            if ((newValue != null) && !StringUtils.equals(existingValue, newValue)) {
                if (StringUtils.equals(preferenceStore.getDefaultString(getPreferenceName()), newValue)) {
                    preferenceStore.setToDefault(getPreferenceName());
                } else {
                    super.doStore();
                }
            }
        }

        @Override
        protected void valueChanged(String oldValue, String newValue) {
            super.valueChanged(oldValue, newValue);
            this.newValue = newValue;
        }
    }

    /**
     * Editable combo that stores only a changed value, and resets the preference to default when the default value is
     * selected.
     */
    private class StudioEditableComboFieldEditor extends EditableComboFieldEditor {

        /**
         * Same role as in StudioComboFieldEditor: null means the user made no change, and doStore
         * skips the write.
         */
        private String newValue = null;

        public StudioEditableComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent,
                boolean addCustomEntry) {
            super(name, labelText, entryNamesAndValues, parent, addCustomEntry);
        }

        @Override
        protected void valueChanged(String oldValue, String newValue) {
            super.valueChanged(oldValue, newValue);
            this.newValue = newValue;
        }

        @Override
        protected void doStore() {
            IPreferenceStore preferenceStore = getPreferenceStore();
            String existingValue = preferenceStore.getString(getPreferenceName());

            if ((newValue != null) && !StringUtils.equals(existingValue, newValue)) {
                if (StringUtils.equals(preferenceStore.getDefaultString(getPreferenceName()), newValue)) {
                    preferenceStore.setToDefault(getPreferenceName());
                } else {
                    super.doStore();
                }
            }
        }
    }
}
