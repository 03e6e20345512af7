/*
 * Carries one decoded request: which command it is plus the mobility domains, AP key, users,
 * action and delete reason it may need. Lombok generates the getters, setters, equals, hashCode,
 * toString and a builder.
 */
package org.cyberix.softwlc.apb.message;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import org.cyberix.softwlc.apb.bean.ApKeyBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.DeleteCmdReason;
import org.jetbrains.annotations.NotNull;

@Data
@Builder
public class CommandMessage {

    @NotNull
    private Command command;
    private Set<MobilityDomainBean> mobilityDomains;
    private ApKeyBean apKeyBean;
    private Map<StaKeyBean, StaDataBean> users;
    private String action;
    private DeleteCmdReason deleteReason;

}
