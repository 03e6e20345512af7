package org.cyberix.radius.nbi.object.response.cell;

/**
 * A cell of an access point (CYBERIX_OBJ_CELL): tree id of the AP, cell name and the NAS MAC.
 */
public class NbiMacCellItem {
    private int pid;
    private String cell;
    private String nasMac;

    public NbiMacCellItem() {
    }

    public NbiMacCellItem(int pid, String cell, String nasMac) {
        this.pid = pid;
        this.cell = cell;
        this.nasMac = nasMac;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getNasMac() {
        return nasMac;
    }

    public void setNasMac(String nasMac) {
        this.nasMac = nasMac;
    }
}
