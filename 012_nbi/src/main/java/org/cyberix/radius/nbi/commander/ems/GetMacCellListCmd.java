/*
 * Reads a page of CYBERIX_OBJ_CELL rows from the EMS database for the caller's domains. The
 * handler requires COUNT and START_INDEX. It builds SQL whose WHERE clause comes from
 * DomainUtils.getDomainClause for the role and passes offset and count to fill the LIMIT
 * placeholders. Each row's pid, cell and nas_mac become one NbiMacCellItem.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.cell.NbiMacCellItem;
import org.cyberix.radius.nbi.object.response.cell.NbiMacCellListResponse;
import org.cyberix.radius.nbi.storage.CyberixStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page (COUNT from START_INDEX) of the cells of access points (CYBERIX_OBJ_CELL) in the caller's
 * domains.
 */
@Component
@Lazy
public class GetMacCellListCmd extends SimpleCommander<NbiMacCellListResponse> {

    @Autowired
    @Qualifier("emsPool")
    private ConnectionPool emsPool;

    @Override
    public NbiMacCellListResponse handle(INbiRequest request) throws CyberixException {
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer offset = request.getParam(INbiRequest.NbiRequestKey.START_INDEX);
        // Both paging values are required here: null is reported the same way as a negative value,
        // with null in the message.
        if (count == null || count < 0) {
            return new NbiMacCellListResponse(NbiResponse.localized(ErrorCode.INCORRECT_COUNT_VALUE, count));
        }
        if (offset == null || offset < 0) {
            return new NbiMacCellListResponse(NbiResponse.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, offset));
        }
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        // ORDER BY id keeps pages stable across requests. LIMIT ?, ? takes the offset first and
        // then the row count, so offset 40 with count 20 returns rows 41 to 60 of the
        // domain-filtered set; count 0 returns an empty list.
        String sql = "SELECT pid, cell, nas_mac FROM CYBERIX_OBJ_CELL WHERE "
                + DomainUtils.getDomainClause(null, DomainUtils.DOMAIN, role) + " ORDER BY id LIMIT ?, ?";
        List<NbiMacCellItem> items = new ArrayList<>();
        // Offset and count are passed in the same order as the two placeholders. The result set,
        // statement and connection are closed in reverse order of opening.
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = CyberixStorage.createPreparedStatement(conn, sql, offset, count);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Columns are read by position, matching the SELECT order pid, cell, nas_mac.
                items.add(new NbiMacCellItem(rs.getInt(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            // SQL failures are rethrown as DBException, tagged with the pool's name.
            throw new DBException(emsPool.getName(), e);
        }
        NbiMacCellListResponse response = new NbiMacCellListResponse();
        response.setMacCellList(items.toArray(new NbiMacCellItem[0]));
        return response;
    }
}
