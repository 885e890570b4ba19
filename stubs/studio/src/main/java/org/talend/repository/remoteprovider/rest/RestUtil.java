// Stand-in for the studio host: the studio's helpers for the REST calls to the cloud.
package org.talend.repository.remoteprovider.rest;

/**
 * Helpers for the REST calls to the cloud.
 */
public final class RestUtil {

    private RestUtil() {
    }

    /**
     * The URL of the resource path on the tenant's host, e.g. tenant "acme.eu.example.com" and path "api/core" give
     * "https://acme.eu.example.com/api/core". A tenant given with its scheme keeps it.
     */
    public static String createResourceUrl(String tenant, String path) {
        String base = tenant == null ? "" : tenant.trim(); //$NON-NLS-1$
        if (!base.contains("://")) { //$NON-NLS-1$
            base = "https://" + base; //$NON-NLS-1$
        }
        while (base.endsWith("/")) { //$NON-NLS-1$
            base = base.substring(0, base.length() - 1);
        }
        String resource = path == null ? "" : path; //$NON-NLS-1$
        while (resource.startsWith("/")) { //$NON-NLS-1$
            resource = resource.substring(1);
        }
        return base + "/" + resource; //$NON-NLS-1$
    }
}
