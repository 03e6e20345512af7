/*
 * Changes which tariff plans are linked to a portal, and the title each one shows, through a
 * lazily created Spring bean registered as "SetTariffForPortal". handle checks the tariffs-write
 * authority, loads the portal (the domain check runs for everyone except superusers) and sends the
 * request to ADD, EDIT or REMOVE based on the ACTION parameter. Each action reads the portal's
 * current links, builds the complete new list in memory, validates it and only then replaces the
 * stored links with setLinks. A failed check therefore leaves the stored links as they were.
 */
package org.cyberix.radius.nbi.commander.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.IAttribute;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.storage.TariffStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Tariff plans management commands
 */
@Component("SetTariffForPortal")
@Lazy
public class SetTariffsForPortalCommander extends PortalCommander<NbiResponse> {

    /**
     * Taken from the database once in the constructor and shared by all three actions.
     */
    private final TariffLinksDao tariffCrud;
    private final TariffStorage tariffStorage;

    @Autowired
    public SetTariffsForPortalCommander(PortalDatabase database, TariffStorage tariffStorage) {
        this.tariffCrud = database.getTariffLinks();
        this.tariffStorage = tariffStorage;
    }

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {

        UserDetails clientAccount = RequestInfo.getCurrent().getUserDetails();
        clientAccount.checkAuthority("pc.portal.tariffs.write");

        // Superusers skip the domain check; every other account must have rights on the portal's
        // domain.
        Portal portal = getPortal(request, !clientAccount.hasAuthority("pc.superuser"), clientAccount);
        String action = request.getStringParam(INbiRequest.NbiRequestKey.ACTION);
        switch (action) {
            case "ADD":
                return appendTariff(portal, request);
            case "EDIT":
                return editTariffTitle(portal, request);
            case "REMOVE":
                return removeTariffs(portal, request);
            default:
                // Only the exact upper-case strings match, so "add" also falls through to this
                // error.
                throw new SystemErrorException("Unknown action: " + action);
        }
    }

    /**
     * Existing links come first and new ones after, so the stored order is the old order followed
     * by the request's order. Running the duplicate check on the combined list rejects a code the
     * portal already has, as well as codes or titles repeated within the request.
     */
    private NbiResponse appendTariff(Portal portal, INbiRequest request) throws CyberixException {
        List<CyberixPair<RadiusTariff, String>> tariffs = getTariffs(request);

        // Получаем список уже имеющихся при портале тарифов
        List<TariffLink> existingTariffs = tariffCrud.getLinks(portal.getId());

        // Теперь сгенерируем список тарифных планов, которые будем у него устанавливать
        List<TariffLink> newTariffs = tariffs.stream()
                .map(newTariff -> new TariffLink(newTariff.getParamOne().getCode(), newTariff.getParamTwo()))
                .collect(Collectors.toList());

        List<TariffLink> allTariffs = new ArrayList<>(existingTariffs.size() + newTariffs.size());
        allTariffs.addAll(existingTariffs);
        allTariffs.addAll(newTariffs);
        checkDuplicates(portal, allTariffs);
        tariffCrud.setLinks(portal.getId(), allTariffs);

        return new NbiResponse();
    }

    /**
     * Проверить, что все коды и отображаемые имена тарифов портала уникальны.
     * @param portal портал, для которого проверка.
     * @param links связи тарифов портала.
     */
    private void checkDuplicates(Portal portal, List<TariffLink> links) throws CyberixException {
        TariffLink link;
        TariffLink anotherLink;
        for (int i = 0; i < links.size(); i++) {
            link = links.get(i);
            for (int j = i + 1; j < links.size(); j++) {
                anotherLink = links.get(j);
                if (link.getCode().equals(anotherLink.getCode())) {
                    throw CyberixException.localized(ErrorCode.PORTAL_ALREADY_CONTAINS_TARIFF,
                            portal.getName(),
                            anotherLink.getCode());
                }
                if (link.getDisplayName().equals(anotherLink.getDisplayName())) {
                    throw CyberixException.localized(ErrorCode.DUPLICATE_TARIFF_TITLE,
                                anotherLink.getDisplayName());
                }
            }
        }
    }

    private NbiResponse removeTariffs(Portal portal, INbiRequest request) throws CyberixException {
        String[] codesToRemove = getTariffCodes(request);
        // Works on a copy so the removals can be checked before anything is written.
        List<TariffLink> links = new ArrayList<>(tariffCrud.getLinks(portal.getId()));
        // Теперь надо удалить список найденных тарифных планов из найденного списка тарифных планов для портала
        boolean removed;
        for (String code : codesToRemove) {
            // removeIf drops every link with this code. A code listed twice in the request
            // therefore fails on its second pass: with links [A,B], removing [A,A] gives
            // NO_SUCH_TARIFF_FOR_PORTAL for A.
            removed = links.removeIf(link -> link.getCode().equals(code));
            if (!removed) {
                throw CyberixException.localized(ErrorCode.NO_SUCH_TARIFF_FOR_PORTAL, code, portal);
            }
        }
        // A portal must keep at least one tariff. Removing all of them fails and nothing is saved.
        if (links.isEmpty()) {
            throw CyberixException.localized(ErrorCode.CANT_DELETE_LAST_PORTAL_TARIFF);
        }
        tariffCrud.setLinks(portal.getId(), links);

        return new NbiResponse();
    }

    /**
     * Replaces the stored link for each requested code with a new link that carries the new title;
     * a code the portal does not have fails. The duplicate check runs after the replacement, so
     * renaming B to A's title, for example, is rejected.
     */
    private NbiResponse editTariffTitle(Portal portal, INbiRequest request) throws CyberixException {
        List<CyberixPair<RadiusTariff, String>> tariffs = getTariffs(request);
        List<TariffLink> existingLinks = tariffCrud.getLinks(portal.getId());
        Map<String, TariffLink> linksByCode = new LinkedHashMap<>();
        // Keyed by code, so if the stored links ever held the same code twice, only the last one
        // would remain here.
        existingLinks.forEach(link -> linksByCode.put(link.getCode(), link));

        List<TariffLink> linksToEdit = tariffs.stream()
                .map(newTariff -> new TariffLink(newTariff.getParamOne().getCode(), newTariff.getParamTwo()))
                .collect(Collectors.toList());

        for (TariffLink link : linksToEdit) {
            String code = link.getCode();
            if (linksByCode.containsKey(code)) {
                linksByCode.put(code, link);
            } else {
                throw CyberixException.localized(ErrorCode.NO_SUCH_TARIFF_FOR_PORTAL, code, portal);
            }
        }

        // The order comes from LinkedHashMap iteration, so the stored order is kept after an edit.
        List<TariffLink> newLinks = new ArrayList<>(linksByCode.values());
        checkDuplicates(portal, newLinks);
        tariffCrud.setLinks(portal.getId(), newLinks);

        return new NbiResponse();
    }

    /**
     * Each code must be 1 to 64 word characters, spaces, dots or hyphens. The tariff is loaded in
     * the request locale. Only tariffs whose Cyberix-Tariff-Portal-Only value equals "true",
     * ignoring case, are accepted.
     */
    private List<CyberixPair<RadiusTariff, String>> getTariffs(INbiRequest request) throws CyberixException {
        NbiEntryDescr[] tariffs = (NbiEntryDescr[]) request.getParam(INbiRequest.NbiRequestKey.TARIFF);
        if (tariffs == null || tariffs.length == 0) {
            throw CyberixException.localized(ErrorCode.ILLEGAL_TARIFFS_PORTAL);
        }
        Locale locale = RequestInfo.getCurrent().getLocale();
        List<CyberixPair<RadiusTariff, String>> result = new ArrayList<>();
        for (NbiEntryDescr tariff : tariffs) {
            if (tariff.getEntry() == null || !tariff.getEntry().matches("[\\w \\.-]{1,64}")) {
                throw CyberixException.localized(ErrorCode.ILLEGAL_TARIFF_CODE,
                        tariff.getEntry() == null ? "" : tariff.getEntry());
            }
            RadiusTariff radiusTariff = tariffStorage.getTariffByCode(tariff.getEntry(), locale);
            // The tariff goes to setTariffParams with this parameter name before getParam reads
            // it; a tariff without the attribute fails with TARIFF_IS_NOT_PORTAL.
            tariffStorage.setTariffParams(Collections.singletonList(radiusTariff), "Cyberix-Tariff-Portal-Only");
            IAttribute attribute = radiusTariff.getParam("Cyberix-Tariff-Portal-Only");
            if (attribute != null && attribute.getValue().equalsIgnoreCase("true")) {
                if (tariff.getDescr() == null || tariff.getDescr().trim().isEmpty()) {
                   tariff.setDescr(radiusTariff.getDescr() != null && !radiusTariff.getDescr().isEmpty() ? radiusTariff.getDescr() : radiusTariff.getName());
                }
                result.add(new CyberixPair<>(radiusTariff, tariff.getDescr()));
            } else {
                throw CyberixException.localized(ErrorCode.TARIFF_IS_NOT_PORTAL, tariff.getEntry());
            }
        }
        return result;
    }

    /**
     * For REMOVE, the TARIFF parameter is expected to be a String array of codes rather than
     * NbiEntryDescr entries. Each code has to pass the same 1 to 64 character pattern as in
     * getTariffs, so "Daily-1.0" is accepted and "a/b" is not.
     */
    private String[] getTariffCodes(INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String[] tariffs = (String[]) request.getParam(INbiRequest.NbiRequestKey.TARIFF);
        if (tariffs == null || tariffs.length == 0) {
            throw CyberixException.localized(ErrorCode.ILLEGAL_TARIFFS_REMOVE);
        }
        for (String tariff : tariffs) {
            if (tariff == null || !tariff.matches("[\\w \\.-]{1,64}")) {
                throw CyberixException.localized(ErrorCode.ILLEGAL_TARIFF_CODE,
                        tariff == null ? "" : tariff);
            }
        }
        return tariffs;
    }
}
