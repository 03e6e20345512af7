/*
 * Manages RADIUS users, groups and their attributes in SQL tables where domain columns hold the
 * domain text reversed. Every query wraps domain parameters in REVERSE(?), so the equality test
 * matches one domain exactly and the LIKE pattern matches all of its subdomains. Some methods open
 * a pooled connection and commit their own transaction. Others work on a connection the caller
 * passes in and leave committing to the caller. SQL failures are logged and rethrown as
 * DBException, and other failures as SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
	
	/**
	 * Source of the connection for every method here that does not receive one from its caller.
	 */
	private ConnectionPool radiusPool;
	
	@Override
	public List<RadiusUser> deleteUserByGroup(RadiusGroup rg, UserDetails role) throws CyberixException {
		// Stays null only if an exception is thrown, so a normal return always carries the list
		// that was actually deleted.
		List<RadiusUser> users = null;//список пользователей, попавших удалению		
		
		try(Connection conn = radiusPool.getConnection();
			AutoSetAutoCommit commit = new AutoSetAutoCommit(conn);
			AutoRollback rollback = new AutoRollback(conn)){	
			
			// Autocommit is turned off so the three delete steps below take effect together, and
			// only when rollback.commit() is reached.
			commit.setAutoCommit(false);
			
			users = getUsersByGroup(rg, conn);//Получим список удаляемых пользователей
			
			Iterator<RadiusUser> it = users.iterator(); 
			// Users whose domain is not a subdomain of the caller's role are dropped here. They
			// keep their group links and attributes, and they are left out of the returned list.
			while (it.hasNext()) {
				if(!DomainUtils.containsSubDomain(it.next().getDomain(), role)) {
					it.remove();
				}
			}			
			
			// Attribute rows go first, then the user-group links, then the radstat rows, all on
			// the same transaction connection.
			deleteAttributeItems(users, conn);
						
			deleteUserGroup(users, conn);
						
			deleteRadstatUser(users, conn);
			
			rollback.commit();		
		
		}catch (CyberixException ee){
			// Rethrown unchanged so the generic Exception handler below does not wrap an
			// CyberixException that was already built.
			throw ee;
		}catch (SQLException e) {
			Log.db.error("SQL error.", e);
			throw new DBException("radius", e, "SQL error setting autocommit: ", e.getMessage());
		}catch (Exception e) {
			Log.l.error(e);
			throw new SystemErrorException(e, "System error while delete all users by group");
		}		
		
		return users;
		
	}

	@Override
	public void addUserGroup(RadiusUser user, RadiusGroup grp, int priority, Connection conn) throws CyberixException{
		final String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,REVERSE(?),?,REVERSE(?),?)",
				"radusergroup",
				"username",
				"userdomain",
				"groupname",
				"groupdomain",
				"priority");
		try(PreparedStatement pst = conn.prepareStatement(sql);){
			setParamsToStatement(pst, user.getName(), user.getDomain(), grp.getName(), grp.getDomain(), priority);
			pst.executeUpdate();
		}catch(SQLException sqle){
			Log.db.error("Failed to write table 'radusergroup'", sqle);
			throw new DBException("radius", sqle, "Failed to write table 'radusergroup': ", sql);
		}catch(Exception e){
			Log.db.error("System error", e);
			throw new SystemErrorException(e, "System error while 'radusergroup' table writing");
		}
	}	
	
	/**
	 * Sets tariff_name to an empty string on radstat rows whose user is linked to a group in the
	 * domain or one of its subdomains, and returns the number of rows updated. The WHERE test on
	 * b's columns discards rows without a join match, so users with no group link are left alone.
	 */
	private int clearRadstatTariffByUserGroupsByDomain(String domain) throws CyberixException{
		final String sql = String.format("UPDATE %s a LEFT JOIN %s b ON a.%s = b.%s AND a.%s = b.%s SET a.%s=\"\" where b.%s = REVERSE(?) OR b.%s LIKE REVERSE(?)",
				"radstat",
				"radusergroup",
				Radusergroup.username,
				Radusergroup.username,
				Radusergroup.userdomain,
				Radusergroup.userdomain,
				Radstat.tariff_name,
				Radusergroup.groupdomain,
				Radusergroup.groupdomain);
		try(Connection conn = radiusPool.getConnection();
			PreparedStatement pst = conn.prepareStatement(sql);){
			pst.setString(1, CommonUtils.escapeLike(domain));
			// For domain "a.b" the pattern "%.a.b" is reversed to "b.a.%", which matches a stored
			// "b.a.x", that is, the subdomain "x.a.b".
			pst.setString(2, "%." + CommonUtils.escapeLike(domain));
			int result = pst.executeUpdate();
			return result;
		}catch(SQLException se){
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
		}catch(Exception e){
			Log.db.error(Convert.concatObj("error. sql = "), e);
			throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
		}
	}
	
	
	/**
	 * Deletes group check attributes, group reply attributes and user-group links for a group
	 * domain and its subdomains in one committed transaction, and returns the combined count of
	 * deleted rows.
	 */
	private long deleteUserGroupsByDomain(String domain) throws CyberixException{				
		// The two %s slots are filled with the same domain column name, once for the exact match
		// and once for the subdomain LIKE.
		final String sqlDelete = "DELETE FROM %s WHERE %s = REVERSE(?) OR %s LIKE REVERSE(?) ";
		
		try(Connection conn = radiusPool.getConnection();
				AutoSetAutoCommit commit = new AutoSetAutoCommit(conn);
				AutoRollback rollback = new AutoRollback(conn)){	
					commit.setAutoCommit(false);			
				
				long result = 0;
				try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,
						"radgroupcheck",
						"domain",
						"domain"));){
					
					stmt.setString(1, domain);
					stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
					result += stmt.executeUpdate();
					
				}
				
				try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
						"radgroupreply",
						"domain",
						"domain"));){
					
					stmt.setString(1, domain);
					stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
					result += stmt.executeUpdate();
					
				}
				
				try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
						"radusergroup",
						Radusergroup.groupdomain,
						Radusergroup.groupdomain));){
					
					stmt.setString(1, domain);
					stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
					result += stmt.executeUpdate();
					
				}				
			
		
			// The three deletes are committed only after all of them succeed.
			rollback.commit();	
			
			return result;
			
		}catch(SQLException se){
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
		}catch(Exception e){
			Log.db.error(Convert.concatObj("error. sql = "), e);
			throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
		}
		
	}
	
	
	/**
	 * Deletes check, reply and common attribute rows for the domain and its subdomains and returns
	 * the total row count. It uses the caller's connection and does not commit, so it can be part
	 * of a larger transaction.
	 */
	private long deleteUsersByDomain(String domain, Connection conn) throws CyberixException{				
		final String sqlDelete = "DELETE FROM %s WHERE domain = REVERSE(?) OR domain LIKE REVERSE(?) ";
		
		try{				
							
			long result = 0;
			
			try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,
					"radcheck"));){
				
				stmt.setString(1, domain);
				stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
				result += stmt.executeUpdate();
				
			}
			
			try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
					"radreply"));){
				
				stmt.setString(1, domain);
				stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
				result += stmt.executeUpdate();
				
			}
			
			try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
					"radcommon"));){
				
				stmt.setString(1, domain);
				stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
				result += stmt.executeUpdate();
				
			}
				
			
			return result;
			
		}catch(SQLException se){
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
		}catch(Exception e){
			Log.db.error(Convert.concatObj("error. sql = "), e);
			throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
		}
		
	}	
	
	
	@Override
	public StringPair containsName(String name, String domain, RadiusNameElement obj) throws CyberixException {
		// The remaining %s is the table name, filled in later so the same text serves both the
		// check table and the reply table. The domain is compared exactly, so subdomains do not
		// match.
		final String sql = Convert.concatObj("SELECT ", obj.getDBField(), ", REVERSE(", "domain", ") FROM %s WHERE ", obj.getDBField(), " = ? AND ",  "domain" ," = REVERSE(?) LIMIT 1");
				

		try (Connection conn = radiusPool.getConnection()) {
			StringPair pair = null;
			try( PreparedStatement pst = conn.prepareStatement(String.format(sql, obj.getCheckTable())); 
					){
				pst.setString(1, name);
				pst.setString(2, domain);
				try( ResultSet rst = pst.executeQuery();){
					if (rst.next()) {
						// The domain column is reversed again on output, so the pair carries the
						// name and the domain in normal reading order.
						pair = new StringPair(rst.getString(1), rst.getString(2));
					}
				}
							
			}
			
			// not found in the check table: look in the reply table
			if (pair == null){
				
				try( PreparedStatement pst = conn.prepareStatement(String.format(sql, obj.getReplyTable())); ){
					pst.setString(1, name);
					pst.setString(2, domain);
					try( ResultSet rst = pst.executeQuery(); ){
						if (rst.next()) {
							pair = new StringPair(rst.getString(1), rst.getString(2));
						}
					}
								
				}					
				
			}
			// Null means the name was found in neither table for that exact domain.
			return pair;
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
			throw new DBException("radius", se, "SQL error while user table reading: ", se.getMessage());
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", sql), e);
			throw new SystemErrorException(e, "System error while user table reading: ", e.getMessage());
		}

	}	

}
