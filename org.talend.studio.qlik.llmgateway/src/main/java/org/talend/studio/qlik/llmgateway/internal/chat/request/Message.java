/*
 * Request message marker that also reports its speaker Role.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import org.talend.studio.qlik.llmgateway.internal.chat.Role;

public interface Message extends MessageObject {

    Role role();

}
