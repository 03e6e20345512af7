/*
 * Lists the report job kinds. Each kind pairs a human-readable description with the job parameter
 * keys that job needs, such as domain, ssidType or step, and both are read back through the two
 * getters.
 */
package org.cyberix.softwlc.executor.steps;

public enum JobsType {
    ALL_SESSIONS_REPORT("Отчет о всех сессиях пользователей",
                        new String[]{
                            "domain",
                            "ssidType"
                        }),
    AP_STATUS_REPORT("Отчет о состоянии сети",
                     new String[]{
                         "domain"
                     }),
    FULL_REPORT("Общий отчет по SoftWLC",
                new String[]{
                    "domain",
                    "step"
                });

    private final String description;
    private final String[] requiredKeys;

    JobsType(String description,
             String[] requiredKeys) {
        this.description = description;
        this.requiredKeys = requiredKeys;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the constant's own array, not a copy, so a change made by a caller stays for every
     * later use of that constant.
     */
    public String[] getRequiredKeys() {
        return requiredKeys;
    }
}
