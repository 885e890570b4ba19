// Stand-in for the studio host: the studio's client of the remote cloud service (a remote service, not available here).
package org.talend.repository.remoteprovider.client;

import java.util.List;

import org.talend.signon.util.TokenModel;

/**
 * The client of a cloud repository, which also tells the cloud's AI settings. The stand-in host has no cloud, so no
 * client of this kind exists.
 */
public interface ITicClient extends IClient {

    /**
     * The tenant of the cloud for the user.
     */
    String getQCSTenant(String user, String password);

    /**
     * The status code of the AI preview for the tenant.
     */
    int getAIPreviewStatus(TokenModel token, String tenant);

    /**
     * The models the LLM gateway of the tenant offers.
     */
    List<String> getAvailableModels(TokenModel token, String tenant);
}
