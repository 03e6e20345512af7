/*
 * Builds cell records for access points of type GenericAp from the NBI MAC-cell list. load first
 * rereads that whole list, 100 items per request, into a map keyed by pid. It then emits one
 * record for each stored item whose pid equals an AP's EMS id. The map is an instance field
 * rebuilt on each load, so loadWrl called alone uses whatever the last load stored.
 */
package org.cyberix.softwlc.getradiusdata.bts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.cell.xsd.NbiMacCellItem;
import org.cyberix.radius.nbi.object.response.cell.xsd.NbiMacCellListResponse;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.softwlc.getradiusdata.Log;
import org.cyberix.softwlc.getradiusdata.MergeList;
import org.cyberix.softwlc.getradiusdata.NbiLoader;
import org.cyberix.softwlc.getradiusdata.Utils;

public class GenericApWrlLoader extends NbiLoader<List<WrlCell>, List<NbiGeoApListItem>> {
    private static final String APPROPRIATE_TYPE = "GenericAp";
    /**
     * Filled anew by each load.
     */
    private final HashMap<Integer, MergeList<NbiMacCellItem>> cellInfoMap = new HashMap<>();

    public GenericApWrlLoader(RadiusNbiClient nbiClient) {
        super(nbiClient);
    }

    @Override
    public List<WrlCell> load(List<NbiGeoApListItem> bts) {
        loadCell();

        return loadWrl(bts);
    }

    private void loadCell() {
        // Clearing first keeps items from an earlier load out of this one; if paging stops midway,
        // the map holds only the pages read so far.
        cellInfoMap.clear();
        try {
            // count is the offset of the next page and grows by each page's size, so requests ask
            // for offsets 0, 100, 200 and so on until an empty or missing list, an error code or
            // no response ends the loop.
            for (int count = 0; true; ) {
                // The lambda below needs an effectively final copy of the changing count.
                int offset = count;
                NbiMacCellListResponse response = action(() -> nbiClient.getPort().getMacCellList(100, offset));
                if (response == null) {
                    Log.l.error(() -> "getMacCellList doesn't response");
                    break;
                } else if (response.getCode() != 0) {
                    Log.l.error(() -> "getMacCellList error: " + response.getDetail());
                    break;
                } else if (response.getMacCellList() == null) {
                    Log.l.debug(() -> "getMacCellList has no more data");
                    break;
                }

                List<NbiMacCellItem> items = response.getMacCellList();

                if (items == null || items.isEmpty()) {
                    Log.l.debug(() -> "getMacCellList has no more data");
                    break;
                }

                for (NbiMacCellItem item : items) {
                    // Items sharing a pid are collected in arrival order: the first creates a
                    // one-item MergeList and later ones are appended to it.
                    cellInfoMap.merge(item.getPid(), new MergeList<>(item), MergeList::adds);
                }

                count += items.size();
            }
        } catch (Exception e) {
            Log.l.error(() -> "getMacCellList error: " + e.getMessage(), e);
        }
    }

    public List<WrlCell> loadWrl(List<NbiGeoApListItem> bts) {
        ArrayList<WrlCell> wrls = new ArrayList<>();

        for (NbiGeoApListItem ap : bts) {
            int id = ap.getEmsId();
            // An AP whose EMS id has no cell items produces nothing.
            if (cellInfoMap.containsKey(id)) {
                for (NbiMacCellItem item : cellInfoMap.get(id)) {
                    // The NAS MAC is compacted and becomes null if it fails the pattern; the
                    // record is kept only if isValid accepts it.
                    String mac = Utils.convertMacToWRLMacFormat(item.getNasMac());
                    WrlCell wrl = new WrlCell(id, mac, item.getCell(), ap.getRegionId());
                    if (wrl.isValid())
                        wrls.add(wrl);
                }
            }
        }

        return wrls;
    }

    @Override
    public List<NbiGeoApListItem> filter(List<NbiGeoApListItem> bts) {
        // Keeps only entries whose type is exactly GenericAp.
        return bts.stream()
                .filter(it -> APPROPRIATE_TYPE.equals(it.getType()))
                .collect(Collectors.toList());
    }
}
