package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

import javax.xml.bind.annotation.XmlRootElement;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the MES and ESR devices of a domain and their RRD series as the EMS reports them (getMesAndEsrStatistic); also the form of the EMS reply.
 */
@XmlRootElement(name = "response")
public class RetrieveMesAndEsrStatisticResponse extends NbiResponse {
    private MesEsrDeviceItemsArray mesEsrDeviceItemsArray;

    public RetrieveMesAndEsrStatisticResponse() {
    }

    public RetrieveMesAndEsrStatisticResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public MesEsrDeviceItemsArray getMesEsrDeviceItemsArray() {
        return mesEsrDeviceItemsArray;
    }

    public void setMesEsrDeviceItemsArray(MesEsrDeviceItemsArray mesEsrDeviceItemsArray) {
        this.mesEsrDeviceItemsArray = mesEsrDeviceItemsArray;
    }
}
