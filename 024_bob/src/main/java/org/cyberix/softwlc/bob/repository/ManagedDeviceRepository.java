/*
 * Streams managed devices from the JPA store through a Hibernate session taken from the injected
 * EntityManagerFactory. The query method opens a session and runs a forward-only scroll. It then
 * hands the session and the cursor together to the returned iterable, so the session stays open
 * after the call returns.
 */
package org.cyberix.softwlc.bob.repository;

import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.cyberix.softwlc.bob.model.ManagedDevice;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManagedDeviceRepository {
    private final SessionFactory sessionFactory;

    @Autowired
    public ManagedDeviceRepository(EntityManagerFactory entityManagerFactory) {
        this.sessionFactory = entityManagerFactory.unwrap(SessionFactory.class);

    }

    public IterableListScrollableResults<ManagedDevice> findDevicesByDomainAndTypesPaging(String domain, Set<String> types) {
        Session session = sessionFactory.openSession();
        try {
            // The domain argument is matched as a regular expression, rows with an empty mac are
            // excluded, and type must be one of the given types.
            Query<ManagedDevice> query = session
                    .createQuery("select device from ManagedDevice device where regexp(device.domain, :domain) >= 1 and device.mac <> '' and device.type IN :types", ManagedDevice.class);
            query.setParameter("domain", domain);
            query.setParameter("types", types);
            query.setReadOnly(true);
            // Some JDBC drivers take Integer.MIN_VALUE as the fetch size to mean streaming rows
            // one at a time instead of loading the whole result.
            query.setFetchSize(Integer.MIN_VALUE);
            ScrollableResults scrollableResults = query.scroll(ScrollMode.FORWARD_ONLY);
            return new IterableListScrollableResults<>(session, scrollableResults);
        } catch (RuntimeException e) {
            session.close();
            throw e;
        }
    }
}
