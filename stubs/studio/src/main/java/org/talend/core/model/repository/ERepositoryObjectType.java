// Stand-in for the studio host: the studio's repository object types.
package org.talend.core.model.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A type of object kept in the repository (job, routine, context, metadata...). Not an enum: the types are
 * instances registered by name, looked up with {@link #valueOf(String)}.
 */
public class ERepositoryObjectType {

    private static final Map<String, ERepositoryObjectType> TYPES = new LinkedHashMap<>();

    public static final ERepositoryObjectType PROCESS = new ERepositoryObjectType("repository.process", "PROCESS"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final ERepositoryObjectType PROCESS_ROUTE = new ERepositoryObjectType("repository.process.route", //$NON-NLS-1$
            "PROCESS_ROUTE"); //$NON-NLS-1$

    public static final ERepositoryObjectType ROUTINES = new ERepositoryObjectType("repository.routines", "ROUTINES"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final ERepositoryObjectType ROUTINESJAR = new ERepositoryObjectType("repository.routinesJar", "ROUTINESJAR"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final ERepositoryObjectType CONTEXT = new ERepositoryObjectType("repository.context", "CONTEXT"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final ERepositoryObjectType METADATA = new ERepositoryObjectType("repository.metadata", "METADATA"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final ERepositoryObjectType METADATA_GENERIC_SCHEMA = new ERepositoryObjectType(
            "repository.metadataGenericSchema", "METADATA_GENERIC_SCHEMA"); //$NON-NLS-1$ //$NON-NLS-2$

    private final String key;

    private final String type;

    private ERepositoryObjectType(String key, String type) {
        this.key = key;
        this.type = type;
        TYPES.put(type, this);
    }

    /**
     * The key of the type, unique among the types.
     */
    public String getKey() {
        return key;
    }

    /**
     * The name of the type, as given to {@link #valueOf(String)}.
     */
    public String getType() {
        return type;
    }

    /**
     * The type of the given name, or null when no such type is registered.
     */
    public static ERepositoryObjectType valueOf(String type) {
        return TYPES.get(type);
    }

    /**
     * The types of process (jobs and routes).
     */
    public static List<ERepositoryObjectType> getAllTypesOfProcess2() {
        return new ArrayList<>(List.of(PROCESS, PROCESS_ROUTE));
    }

    /**
     * The types of code items.
     */
    public static Collection<ERepositoryObjectType> getAllTypesOfCodes() {
        return new ArrayList<>(List.of(ROUTINES));
    }

    /**
     * The types of code jars.
     */
    public static Collection<ERepositoryObjectType> getAllTypesOfCodesJar() {
        return new ArrayList<>(List.of(ROUTINESJAR));
    }

    @Override
    public String toString() {
        return type;
    }
}
