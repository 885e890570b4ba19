/*
 * Supplies settings for a model gateway reached through the signed-in cloud connection: the chosen
 * model, its display label, the access token and fixed request options. The list of offered models
 * is fetched lazily from the remote client when getAiModel or getSupportedAiModels needs it. The
 * fetch keeps one model family, labels each entry with getModelLabel and sorts highest version
 * first. The list is shared between threads through a volatile field and a lock. System
 * properties, when set, override the fetched list and the connection token.
 */
package org.talend.studio.ai.assistant.pref;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.ConnectionBean;
import org.talend.core.service.ICloudSignOnService;
import org.talend.repository.ProjectManager;
import org.talend.repository.remoteprovider.client.ClientFactory;
import org.talend.repository.remoteprovider.client.IClient;
import org.talend.repository.remoteprovider.client.ITicClient;
import org.talend.studio.ai.assistant.AiAssistantPlugin;

public class QlikLlmGatewayPreferences extends CommonAiPreferences {

    private static Logger LOGGER = Logger.getLogger(QlikLlmGatewayPreferences.class);

    /**
     * Captures the first integer or decimal in a label, for example 3.5 from "Foo 3.5G". Sorting
     * and isSupportTemperature both use it.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)");

    /**
     * Used when the stored preference is empty. getModelLabel maps it straight to
     * DEFAULT_MODEL_LABEL without parsing.
     */
    private static final String DEFAULT_MODEL = "anthropic.claude-sonnet-4-6";
    private static final String DEFAULT_MODEL_LABEL = "Claude Sonnet 4.6";

    /**
     * Stays null until a fetch succeeds or the model system property is set. It is volatile so
     * that threads checking it without the lock see a list assigned under the lock.
     */
    private volatile List<Model> modelList = null; // label, value

    private final Object modelListLock = new Object();

    private static QlikLlmGatewayPreferences instance;

    public static QlikLlmGatewayPreferences get() {
        if (instance == null) {
            instance = new QlikLlmGatewayPreferences(AiAssistantPlugin.get().getPreferenceStore());
        } // else: cannot change store ...
        return instance;
    }

    protected QlikLlmGatewayPreferences(IPreferenceStore store) {
        super(store);
    }

    static public class QlikLlmGatewayPrefConstants {

        public static final String AI_MODEL = "qlik_llm_gateway_model"; //$NON-NLS-1$

        public static final String AI_TEMPERATURE = "qlik_llm_gateway_temperature"; //$NON-NLS-1$

        public static final String RESPONSE_VERSION = "qlik_llm_gateway_response_version"; //$NON-NLS-1$

        public static final String ENABLE_CACHE = "qlik_llm_gateway_enable_cache"; //$NON-NLS-1$

    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        final IPreferenceStore pstore = getPreferenceStore();
        pstore.setDefault(QlikLlmGatewayPrefConstants.AI_MODEL, DEFAULT_MODEL);
    }

    /**
     * The stored name, or DEFAULT_MODEL when it is empty, is returned unchanged if no list is
     * available. Otherwise it is matched against the list, and if nothing matches, the first entry
     * (the highest version after sorting) is used. This call may start the remote fetch.
     */
    public String getAiModel() {
        String model = getPreferenceStore().getString(QlikLlmGatewayPrefConstants.AI_MODEL);
        if (StringUtils.isEmpty(model)) {
            model = DEFAULT_MODEL;
        }
        if (modelList == null) {
            initModelList();
        }
        if (modelList == null || modelList.isEmpty()) {
            return model;
        }

        String userSetModel = findModelValue(model);
        if (userSetModel != null) {
            return userSetModel;
        }

        // fallback to the latest model
        return modelList.get(0).getValue();
    }

    /**
     * Tries an exact, case-sensitive match on the value first, then the first value containing the
     * target as a substring. For example, target "foo-3" matches a stored "x.foo-3-5". Returns
     * null when neither kind of match is found.
     */
    private String findModelValue(String target) {
        // get exact match
        return modelList.stream() //
                .filter(m -> Strings.CS.equals(m.getValue(), target)) //
                .map(Model::getValue) //
                .findFirst() //
                .or( // get contains match
                        () -> modelList.stream() //
                                .filter(m -> Strings.CS.contains(m.getValue(), target)) //
                                .map(Model::getValue) //
                                .findFirst() //
                ) //
                .orElse(null);
    }

    public void setAiModel(String model) {
        getPreferenceStore().setValue(QlikLlmGatewayPrefConstants.AI_MODEL, model);
    }

    public String getAiModelLabel() {
        final String aiModel = getAiModel();
        return getModelLabel(aiModel);
    }

    /**
     * Uses double-checked locking: a quick check without the lock, then a second check under
     * modelListLock, so only one thread fetches.
     */
    private void initModelList() {
        if (modelList != null) { // already got
            return;
        }
        // A model given as a system property becomes the only entry, and the remote service is not
        // asked.
        if (System.getProperty("qlik.llmgateway.model") != null) {
            synchronized (modelListLock) {
                if (modelList == null) {
                    String model = System.getProperty("qlik.llmgateway.model");
                    modelList = List.of(new Model(getModelLabel(model), model));
                }
            }
            return;
        }
        // Returns without setting the list, so each later call checks again.
        if (ProjectManager.getInstance().getCurrentProject().isLocal()) {
            return;
        }

        synchronized (modelListLock) {
            if (modelList != null) { // already got
                return;
            }

            try {
                IClient client = ClientFactory.getInstance().getClient();
                if (!(client instanceof ITicClient)) {
                    return;
                }
                ConnectionBean currentSelectedConnBean = ICloudSignOnService.get().getConnectionBean();
                // Without a gateway token the lookup cannot be made. The list stays null and a
                // later call retries.
                if (currentSelectedConnBean == null || currentSelectedConnBean.getQcsLLMGatewayToken() == null) {
                    return;
                }
                // get QCS Tenant
                String qcsTenant = ((ITicClient) client).getQCSTenant(currentSelectedConnBean.getUser(),
                        currentSelectedConnBean.getPassword());
                if (!StringUtils.isEmpty(qcsTenant)) {

                    List<String> models = ((ITicClient) client).getAvailableModels(currentSelectedConnBean.getQcsLLMGatewayToken(),
                            qcsTenant);

                    ExceptionHandler.log("Qlik LLM Gateway available models: " + models);

                    List<Model> newModelList = new ArrayList<>();
                    for (String model : models) {
                        // Only names containing the fixed family substring are kept.
                        if (isClaudeSonnetModel(model)) {
                            newModelList.add(new Model(getModelLabel(model), model));
                        }
                    }
                    // Sorts by the first number in the label, highest first. Among equal numbers,
                    // labels containing a capital G come first because false sorts before true.
                    // For example, "Foo 4.5", "Foo 4.5G" and "Foo 3.7" become "Foo 4.5G", "Foo
                    // 4.5", "Foo 3.7".
                    newModelList.sort(Comparator //
                            .comparingDouble((Model m) -> extractNumber(m.getLabel())) //
                            .reversed() //
                            .thenComparing( //
                                    m -> !m.getLabel().contains("G") //
                            ) //
                    );
                    // The list is assigned only after it is sorted, so other threads never see it
                    // half built.
                    modelList = newModelList;
                } else {
                    LOGGER.error("QCS Tenant is empty, cannot get available models from Qlik LLM Gateway.");
                }
            } catch (Exception e) {
                // The failure is reported and the list stays null, so the next call repeats the
                // fetch.
                ExceptionHandler.process(e);
                return;
            }
        }
    }

    private static double extractNumber(String str) {
        Matcher matcher = NUMBER_PATTERN.matcher(str);
        // A label without digits gives negative infinity. It sorts last and always passes the 4.6
        // check in isSupportTemperature.
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : Double.NEGATIVE_INFINITY;
    }

    private boolean isClaudeSonnetModel(String model) {
        if (model != null && model.contains("claude-sonnet")) {
            return true;
        }
        return false;
    }

    /**
     * The system property takes priority over the connection's gateway token. If neither is
     * present, the result is null.
     */
    public String getApiKey() {
        if (System.getProperty("qlik.llmgateway.token") != null) {
            return System.getProperty("qlik.llmgateway.token");
        }
        ConnectionBean currentSelectedConnBean = ICloudSignOnService.get().getConnectionBean();
        if (currentSelectedConnBean != null && currentSelectedConnBean.getQcsLLMGatewayToken() != null) {
            return currentSelectedConnBean.getQcsLLMGatewayToken().getAccessToken();
        }

        return null;
    }

    public Double getTemperature() {
        return 0.2d;
    }

    /**
     * Check if the model supports temperature. Versions above 4.6 don't support temperature.
     */
    public boolean isSupportTemperature(String modelName) {
        // For example, labels with 4.6 or 3.7 allow temperature, and a label with 4.7 does not.
        String label = getModelLabel(modelName);
        if (extractNumber(label) <= 4.6) {
            return true;
        }
        return false;
    }

    public String getResponseVersion() {
        return "2";
    }

    public boolean isEnableCache() {
        return true;
    }

    /**
     * Returns {label, value} rows. With the system property set, its raw name fills both columns.
     * If no list could be fetched, the result is an empty array.
     */
    public String[][] getSupportedAiModels() {
        if (System.getProperty("qlik.llmgateway.model") != null) {
            return new String[][] {
                    { System.getProperty("qlik.llmgateway.model"), System.getProperty("qlik.llmgateway.model") } };
        }
        if (modelList == null) {
            initModelList();
        }
        if (modelList != null) {
            return modelList.stream() //
                    .map(m -> new String[] { m.getLabel(), m.getValue() }) //
                    .toArray(String[][]::new);
        } else {
            return new String[0][];
        }
    }

    /**
     * Builds a display label from a model id. Text up to a '/' is dropped, and the segment before
     * the first '.' is taken as the region. The rest is split on '-', and each part is capitalized
     * or kept as a number. Tracing "x/global.vendor.foo-3-5": the prefix is removed, the region is
     * "global", and the parts vendor.foo, 3 and 5 give "Vendor.foo 3.5". The global region then
     * appends G, giving "Vendor.foo 3.5G".
     */
    public String getModelLabel(String modelName) {
        // Checked before the null test, so the default id is never parsed.
        if (DEFAULT_MODEL.equals(modelName)) {
            return DEFAULT_MODEL_LABEL;
        }
        if (modelName == null || modelName.isBlank()) {
            return "";
        }
        String value = modelName.trim();
        // The test is index greater than 0, so a leading '/' is kept.
        if (value.indexOf("/") > 0) {
            // remove prefix before '/'
            value = value.substring(value.indexOf("/") + 1);
        }
        boolean global = false;
        String region = "";
        // get prefix before from begin to first '.'
        int firstDot = value.indexOf('.');
        if (firstDot >= 0) {
            region = value.substring(0, firstDot);
            value = value.substring(firstDot + 1);
        }
        if ("global".equals(region)) {
            global = true;
        }
        String[] parts = value.split("-");
        // This happens when the value is only hyphens, such as "---", because split drops trailing
        // empty strings.
        if (parts.length == 0) {
            return modelName;
        }
        List<String> labelParts = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // An eight-digit part ends the label, and it and all later parts are left out.
            if (part.matches("\\d{8}")) { // date part, eg: 20250514
                break;
            } else if (part.matches("\\d+")) { // numeric part
                // handle minor version
                if (i + 1 < parts.length && parts[i + 1].matches("\\d+") && parts[i].length() <= 2 && parts[i + 1].length() <= 2) {
                    labelParts.add(part + "." + parts[i + 1]);
                    i++; // skip next part
                } else {
                    labelParts.add(part);
                }
            } else {
                // Either fixed vendor spelling is replaced by the fixed capitalized name instead
                // of going through capitalize.
                if ("anthropic.claude".equalsIgnoreCase(part) || "claude".equalsIgnoreCase(part)) {
                    labelParts.add("Claude");
                } else {
                    labelParts.add(capitalize(part));
                }
            }
        }
        String label = String.join(" ", labelParts);
        if (global) {
            label += "G"; // Global model
        }
        return label;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "FOO" becomes "Foo". Null and
     * empty input pass through unchanged.
     */
    private static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase();
    }

    /**
     * Immutable pair of display label and model id, as held in modelList.
     */
    private static class Model {
        private final String label;
        private final String value;

        public Model(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

}
