/*
 * Builds Email objects with normalized input: the address is lowercased, and missing subject, body
 * and domains get defaults. Overloads either take domain, geo domain, portal and SSID directly, or
 * read them from a ClientInfo, and all of them end in the first method. createEmails applies the
 * same steps to a list of addresses.
 */
package org.cyberix.softwlc.notification.database.factory;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmailFactory {
    @NotNull
    public static Email createEmail(@NotNull String address, @Nullable String subject,
                                    @Nullable String body,
                                    @Nullable Domain domain, @Nullable Domain geoDomain,
                                    @Nullable String portal, @Nullable String ssid) {
        address = address.toLowerCase(Locale.ROOT);
        subject = ObjectUtils.defaultIfNull(subject, "");
        body = ObjectUtils.defaultIfNull(body, "");
        // Domains default to NO_DOMAIN rather than null because EmailsDaoImpl calls value() on
        // them when inserting.
        domain = ObjectUtils.defaultIfNull(domain, Domain.NO_DOMAIN);
        geoDomain = ObjectUtils.defaultIfNull(geoDomain, Domain.NO_DOMAIN);
        return new Email(address, subject, body)
                .setDomain(domain)
                .setGeoDomain(geoDomain)
                .setPortal(portal)
                .setSsid(ssid);
    }

    @NotNull
    public static Email createEmail(@NotNull String address, @Nullable String subject,
                                    @Nullable String body) {
        // Passing null makes the next overload use an empty ClientInfo.
        return createEmail(address, subject, body, null);
    }

    @NotNull
    public static Email createEmail(@NotNull String address, @Nullable String subject,
                                    @Nullable String body, @Nullable ClientInfo clientInfo) {
        if (clientInfo == null) {
            clientInfo = new ClientInfo();
        }
        return createEmail(address, subject, body,
                clientInfo.getDomain(), clientInfo.getGeoDomain(),
                clientInfo.getPortal(), clientInfo.getSsid());
    }

    @NotNull
    public static List<Email> createEmails(@NotNull List<String> addresses, @Nullable String subject,
                                           @Nullable String body, @Nullable ClientInfo clientInfo) {
        // Every address is normalized on its own; subject, body and client info are shared by all
        // resulting emails.
        return addresses.stream()
                .map(address -> createEmail(address, subject, body, clientInfo))
                .collect(Collectors.toList());
    }

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private EmailFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
