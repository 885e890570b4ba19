/*
 * Reports whether the AI assistant is available and whether its LLM gateway token can be used, and
 * fetches the preview status from the remote client. The status is cached in a static field that
 * is cleared when the calendar day changes, so a fetched status is reused for the rest of that
 * day. UNKNOWN results from a missing tenant or token are not cached, so the next call tries
 * again. Local projects can bypass the remote check through system properties for a token, URL and
 * model. buildResponseModel formats a framed markdown message for the chat.
 */
package org.talend.studio.ai.assistant.service;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.ConnectionBean;
import org.talend.core.model.utils.NodeUtil;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.service.ICloudSignOnService;
import org.talend.core.service.IRemoteService;
import org.talend.repository.ProjectManager;
import org.talend.repository.remoteprovider.client.ClientFactory;
import org.talend.repository.remoteprovider.client.IClient;
import org.talend.repository.remoteprovider.client.ITicClient;
import org.talend.signon.util.TokenModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.i18n.Messages;

public class QlikLLMInfoProvider {

    static private Logger LOGGER = Logger.getLogger(QlikLLMInfoProvider.class);

    private static final String STUDIO_ASSISTANT_ENABLED = "studio.assistant.enabled";

    public static final String QLIK_LLMGATEWAY_TOKEN = "qlik.llmgateway.token";

    public static final String QLIK_LLMGATEWAY_URL = "qlik.llmgateway.url";

    public static final String QLIK_LLMGATEWAY_MODEL = "qlik.llmgateway.model";

    /**
     * Null means the status has not been fetched today; isAIAssistantPreviewEnabled reads this
     * field directly, without refreshing it.
     */
    private static AIPreviewStatus AIPREVIEW_STATUS = null;

    /**
     * Day of the last cache reset, taken from the default time zone.
     */
    private static LocalDate featureFlagLastFetchDate = null;

    private static void invalidateCacheIfExpired() {
        LocalDate today = LocalDate.now();
        // Compares whole days, so a status fetched late in the evening is cleared by the first
        // call after midnight.
        if (featureFlagLastFetchDate == null || !featureFlagLastFetchDate.equals(today)) {
            // Clear cache and update date
            AIPREVIEW_STATUS = null;

            featureFlagLastFetchDate = today;
        }
    }

    public static boolean isAIAssistantGAEnabled() {
        return false;
    }

    public static AIPreviewStatus getAIFeaturePreviewStatus() {
        invalidateCacheIfExpired();
        if (AIPREVIEW_STATUS == null) {
            // When the gateway is unavailable, nothing is fetched and the cached value, null after
            // a reset, is returned.
            if (isQCSLLMGatewayEnabled()) {
                // compatible with token
                if (isAIAssistantEnabledForLocal()) {
                    AIPREVIEW_STATUS = AIPreviewStatus.ENABLED;
                    return AIPREVIEW_STATUS;
                }

                try {
                    IClient client = ClientFactory.getInstance().getClient();
                    // With any other kind of client, the status stays null and no error is raised.
                    if (client instanceof ITicClient) {
                        ConnectionBean currentSelectedConnBean = ICloudSignOnService.get().getConnectionBean();
                        if (currentSelectedConnBean != null && currentSelectedConnBean.getQcsLLMGatewayToken() != null) {
                            String qcsTenant = ((ITicClient) client).getQCSTenant(currentSelectedConnBean.getUser(),
                                    currentSelectedConnBean.getPassword());
                            // An empty tenant returns UNKNOWN without caching it, so the next call
                            // tries again.
                            if (StringUtils.isEmpty(qcsTenant)) {
                                LOGGER.error("QCS Tenant is empty, cannot get available models from Qlik LLM Gateway.");
                                return AIPreviewStatus.UNKNOWN;
                            }
                            int status = ((ITicClient) client).getAIPreviewStatus(
                                    currentSelectedConnBean.getQcsLLMGatewayToken(), qcsTenant);

                            // A code outside the enum maps to UNKNOWN, and that value is cached
                            // for the rest of the day.
                            AIPREVIEW_STATUS = AIPreviewStatus.fromValue(status);
                            LOGGER.info(" QCS LLM Gateway AI Preview status: " + AIPREVIEW_STATUS);
                        } else {
                            return AIPreviewStatus.UNKNOWN;
                        }
                    }
                } catch (Exception e) {
                    // catch whatever result
                    ExceptionHandler.process(e);
                }
            }
        }
        return AIPREVIEW_STATUS;
    }

    /**
     * Needs the enable flag, a local current project, and all three gateway properties; only the
     * flag's value is checked, the other properties just have to be present.
     */
    private static boolean isAIAssistantEnabledForLocal() {
        // Guard to enable only for local
        // Token
        if ("true".equalsIgnoreCase(System.getProperty(STUDIO_ASSISTANT_ENABLED)) //$NON-NLS-1$
                && ProjectManager.getInstance().getCurrentProject().isLocal()
                && System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_TOKEN) != null
                && System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_URL) != null
                && System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_MODEL) != null) {
            return true;
        }

        return false;
    }

    public static String getAiPreviewLink() {
        return Messages.getString("QlikAnswer.main.preview_learnMore_url"); //$NON-NLS-1$
    }

    public static String getPreviewEndLink() {
        return Messages.getString("QlikAnswer.main.preview_learnMore_url"); //$NON-NLS-1$
    }

    public static boolean isAIAssistantPreviewEnabled() {
        if (AIPREVIEW_STATUS == AIPreviewStatus.ENABLED) {
            return true;
        }
        return false;
    }

    public static boolean isQCSLLMGatewayEnabled() {
        // Cloud path: true on a QTC node that has a cloud connection and is not offline.
        if (NodeUtil.isQTC() && IRemoteService.get().isCloudConnection()
                && !ProxyRepositoryFactory.getInstance().getRepositoryContext().isOffline()) {
            return true;
        }

        // isAIAssistantEnabledForLocal checks the flag again, so the outcome of this branch rests
        // on that method.
        if ("true".equalsIgnoreCase(System.getProperty(STUDIO_ASSISTANT_ENABLED)) //$NON-NLS-1$
                && isAIAssistantEnabledForLocal()) {
            return true;
        }

        return false;
    }

    public static boolean isQCSLLMGatewayTokenValid() {
        // Token
        if (ProjectManager.getInstance().getCurrentProject().isLocal()
                && System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_TOKEN) != null) {
            return true;
        }
        if (IRemoteService.get().isCloudConnection() && ICloudSignOnService.get().getConnectionBean() != null
                && ICloudSignOnService.get().getConnectionBean().getQcsLLMGatewayToken() != null) {
            TokenModel token = ICloudSignOnService.get().getConnectionBean().getQcsLLMGatewayToken();
            if (token == null) {
                return false;
            }
            // A token with an access value that is not about to expire is accepted. Otherwise a
            // refresh is tried and its result returned; a refresh that throws is reported and
            // treated as invalid.
            if (token.getAccessToken() != null && !token.isTokenWillExpireSoon()) {
                return true;
            }

            try {
                boolean result = ICloudSignOnService.get().refreshToken(token);

                return result;
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }

            return false;
        }

        return false;
    }

    /**
     * The output starts and ends with "---" and the title becomes a level-two heading. The link is
     * added only when both link and text are non-empty, e.g. title "T" and content "C" give
     * "---\n## T\n\nC\n---".
     */
    public static ResponseModel buildResponseModel(String title, String content, String link, String linkText, boolean isDone) {
        ResponseModel responseModel = new ResponseModel();

        StringBuilder sb = new StringBuilder();

        sb.append("---"); //$NON-NLS-1$

        if (StringUtils.isNotEmpty(title)) {
            sb.append("\n"); //$NON-NLS-1$
            sb.append("## ").append(title).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (StringUtils.isNotEmpty(content)) {
            sb.append("\n"); //$NON-NLS-1$
            sb.append(content).append("\n"); //$NON-NLS-1$
        }

        if (StringUtils.isNotEmpty(link) && StringUtils.isNotEmpty(linkText)) {
            sb.append("\n"); //$NON-NLS-1$
            sb.append("[").append(linkText).append("](").append(link).append(")").append("\n"); //$NON-NLS-1$
        }

        sb.append("---"); //$NON-NLS-1$

        responseModel.setMessage(sb);
        responseModel.setMessageDone(isDone);

        return responseModel;
    }

}
