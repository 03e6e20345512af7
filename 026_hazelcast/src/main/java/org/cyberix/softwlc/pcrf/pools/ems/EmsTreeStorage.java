package org.cyberix.softwlc.pcrf.pools.ems;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.cyberix.softwlc.pcrf.common.ems.EsrObj;

/** The ESRs read from the EMS tree, kept in memory until the list is reloaded. */
public final class EmsTreeStorage {

    private static final EmsTreeStorage INSTANCE = new EmsTreeStorage();

    private volatile List<EsrObj> esrList = new CopyOnWriteArrayList<>();

    private EmsTreeStorage() {
    }

    public static EmsTreeStorage getInstance() {
        return INSTANCE;
    }

    /** The ESRs of exactly this domain (not of its parents). */
    public List<EsrObj> getEsrByDomainOnly(String domain) {
        return esrList.stream().filter(e -> Objects.equals(domain, e.getDomain())).collect(Collectors.toList());
    }

    public List<EsrObj> getEsrList() {
        return List.copyOf(esrList);
    }

    public void replaceEsrList(List<EsrObj> list) {
        esrList = new CopyOnWriteArrayList<>(list);
    }
}
