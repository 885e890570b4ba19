package org.talend.studio.ai.assistant.llm;

import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.core.service.ICloudSignOnService;
import org.talend.signon.util.TokenModel;
import org.talend.studio.ai.assistant.util.CommonUtils;

public final class LlmGatewayTokenRefresher {

	private LlmGatewayTokenRefresher() {
	}

	/**
	 * Check if the use token is a SSO token, which means it will be refreshed automatically by SSO service
	 *
	 * @return true if the use token is a SSO token.
	 */
	public static boolean isSsoToken() {
		// Only a gateway token held by cloud sign-on counts as SSO. Setting the
		// qlik.llmgateway.token system property always makes this false, so a token given that way
		// is never refreshed.
		if (	System.getProperty("qlik.llmgateway.token")==null
				&&	ICloudSignOnService.get()!=null
				&&	ICloudSignOnService.get().getConnectionBean()!=null
				&&	ICloudSignOnService.get().getConnectionBean().getQcsLLMGatewayToken()!=null) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the use token is expired or not.
	 *
	 * @param throwable the exception of providing model request
	 * @return true if the use token is expired.
	 */
	public static boolean isExpiredToken(Throwable throwable) {
		if ( isSsoToken()
				&&401==CommonUtils.httpStatusCodeOf(throwable).orElse(-1)) {
			return true;
		}
		return false;
	}

	/**
	 * Refresh the SSO token.
	 *
	 * @return true if Refresh successfully.
	 */
	public static boolean refresh() {
		if (!isSsoToken()) {
			CommonExceptionHandler.log("No SSO token available to refresh the access token.");
			return false;
		}

		try {
			TokenModel token = ICloudSignOnService.get().getConnectionBean().getQcsLLMGatewayToken();
			return ICloudSignOnService.get().refreshToken(token);
		} catch (Exception e) {
			CommonExceptionHandler.error("Failed to refresh the expired access token: " + e.getMessage());
			return false;
		}
	}
}
