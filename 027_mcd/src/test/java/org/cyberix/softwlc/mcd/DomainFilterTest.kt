package org.cyberix.softwlc.mcd

import java.time.OffsetDateTime
import org.cyberix.softwlc.mcd.common.McdMessage
import org.cyberix.softwlc.mcd.utils.Utils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Own class, as the config holders are read once per JVM (see the surefire setup in pom.xml)
class DomainFilterTest {

    private fun msg(domain: String) = McdMessage(session = "s", acctStatus = 1, name = "7900s", domain = domain,
        mac = "0A-0B-0C-0D-0E-0F", calledStationId = "01-02-03-04-05-06:guest", advertising = 1,
        startDate = OffsetDateTime.now())

    @Test
    fun `passes the root domain and its children only`() {
        assertEquals(listOf(true, true, false), listOf("root", "hotel.root", "hotelroot").map { Utils.domainFilterPredicate(msg(it)) })
    }
}
