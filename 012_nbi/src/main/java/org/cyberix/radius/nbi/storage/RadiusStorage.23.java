/*
 * Runs read-only statistics queries against radacct on the radius replica connection and turns the
 * rows into graph response objects. Every method builds a WHERE clause from a half-open start/stop
 * range, the fragment from getSsidTypeFilter, an optional nested AP-domain clause, a domain clause
 * for the current user's domains and, in most methods, an optional LIKE on nasipaddress. Each then
 * prepares one statement and binds positional parameters whose indexes follow that fixed order.
 * Two methods group by hour of day, one ranks AP domains by session count, and two walk the range
 * in step-sized slices, re-running one prepared statement per slice.
 */
package org.cyberix.radius.nbi.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.TimeTools;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only when it is first requested, not at context start-up.
 */
@Lazy
@Component
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants{




	/**
	 * Averages the hourly totals of the given column for each hour of day. The inner query sums
	 * field per calendar hour ('YYYY-MM-DD HH'), and the outer query averages those sums across
	 * days. For example, sums of 40 at 14h on one day and 20 at 14h on another give the row ("14",
	 * 30.0). Hours with no records in the range are left out rather than returned as zero. The
	 * field value is put straight into the SQL text, so it must be a valid column expression.
	 */
	public NbiGraphItemResponse getAverageHourValueByByHourOfDay(Date startTime, Date endTime, String apDomain, StatisticCons.ClientType type, String field, String nasIp)
			throws CyberixException
	{
		StringBuilder whereSql = new StringBuilder("acctstarttime>=? " + 
		"and " + "acctstarttime<?");

		// The binding below uses fixed indexes (1, 2 and then 3 for nasIp). Any clause appended
		// between them must therefore add no ? placeholders.
		whereSql.append(" and ").append(getSsidTypeFilter(type, null, false));
		
        // An empty apDomain is treated like null, and no AP-domain restriction is added.
        if (apDomain != null && !apDomain.isEmpty())
        {
        	whereSql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }    
        
        // This clause is always appended, so results are limited to the domains of the user in the
        // current request. This needs a current RequestInfo with user details.
        whereSql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

		
        // Only a non-null nasIp adds the third placeholder. An empty string still adds the LIKE
        // clause.
        if (nasIp != null) {
        	whereSql.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }
		
		// The doubled %% survives String.format as a single %, which gives DATE_FORMAT its
		// '%Y-%m-%d %H' pattern. whereSql is passed as an argument, so any % inside it is not
		// interpreted.
		String sql = String.format("select "+
				"HOUR(a.hour), AVG(a.value) from (select "+
				"DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, "+
				"SUM(%s) as value from " +
				"radacct where %s group by hour) a group by HOUR(a.hour)",
						field, whereSql.toString()
		);
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();		
				
        // query
		NbiGraphItemResponse code;		
		
		try {			
			// The connection, statement and result set are all closed by try-with-resources, even
			// when an exception leaves the block.
			try(Connection connection = getRadiusReplicaConnection()) {
	            try (PreparedStatement statement = connection.prepareStatement(sql)) {	          
	            	setSqlInfo(connection, sql);
	            	// The start bound is inclusive and the end bound is exclusive, matching >= and
	            	// < in the SQL.
	            	statement.setTimestamp(1, new Timestamp(startTime.getTime()));
	            	statement.setTimestamp(2, new Timestamp(endTime.getTime()));	     
	            	
            	    if (nasIp != null) {
	            		// Bound only when the LIKE clause was appended above, so index 3 always
	            		// matches a placeholder.
	            		statement.setString(3, CommonUtils.escapeLike(nasIp));
	            	}	            	
	            		           	
	            	List<NbiRadiusItemGraphSingle> graphList = new ArrayList<>();
	            	
	                try (ResultSet r = statement.executeQuery()){
	                    while (r.next()) {
	                    	// The hour of day (0 to 23) becomes the string label. A NULL average
	                    	// is read by getDouble as 0.0.
	                    	graphList.add(new NbiRadiusItemGraphSingle(
	                    			Integer.toString(r.getInt(1)),
	                    			r.getDouble(2)
	                    	));
	                    }
	                }

	                // code is assigned only on this success path. Every failure path throws, so
	                // the return below never sees it unassigned.
	                code = new NbiGraphItemResponse(
	                    		new NbiRadiusItemGraphArray(
	                    			graphList.toArray(new NbiRadiusItemGraphSingle[graphList.size()])	
	                    		)
	                );
	            }		
	        }
    		
		} catch (CyberixException ee) {
			// Rethrown unchanged so the generic Exception branch below does not wrap it a second
			// time.
			throw ee;
		} catch (SQLException se) {
			// The full SQL text is logged with the cause before it is wrapped in a DBException.
			Log.db.error("DB error, sql: " + sql, se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			// Runs on both success and failure, so the elapsed time is always logged.
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());				
		}		
		
		return code;
	}	
	

	/**
	 * Averages the field over individual records grouped by hour of day, not over hourly totals.
	 * For example, records of 10 and 30 at 14h on one day and 20 at 14h on another give 20.0 here,
	 * where getAverageHourValueByByHourOfDay gives 30.0. This method has no NAS filter, so only
	 * two parameters are bound.
	 */
	public NbiGraphItemResponse getAverageValueByHourOfDay(Date startTime, Date endTime, String apDomain, StatisticCons.ClientType type, String field)
			throws CyberixException
	{
		StringBuilder whereSql = new StringBuilder("acctstarttime>=? " + "and " + "acctstarttime<?");

		whereSql.append(" and ").append(getSsidTypeFilter(type, null, false));
		
        if (apDomain != null && !apDomain.isEmpty())
        {
        	whereSql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }    
        
        whereSql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

		
		// The field is inserted into the SQL text unescaped, like whereSql.
		String sql = String.format("select "+
				"HOUR(acctstarttime), AVG(%s) from radacct where %s group by HOUR(acctstarttime)",
						field, whereSql.toString()
		);
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();		
				
        // query
		NbiGraphItemResponse code;		
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {

	            try (PreparedStatement statement = connection.prepareStatement(sql)) {	          
	            	setSqlInfo(connection, sql);
	            	statement.setTimestamp(1, new Timestamp(startTime.getTime()));
	            	statement.setTimestamp(2, new Timestamp(endTime.getTime()));	            		           
	            	
	            	List<NbiRadiusItemGraphSingle> graphList = new ArrayList<>();
	            	
	                try (ResultSet r = statement.executeQuery()){
	                    while (r.next()) {
	                    	graphList.add(new NbiRadiusItemGraphSingle(
	                    			Integer.toString(r.getInt(1)),
	                    			r.getDouble(2)
	                    	));
	                    }
	                }

	                code = new NbiGraphItemResponse(
	                    		new NbiRadiusItemGraphArray(
	                    			graphList.toArray(new NbiRadiusItemGraphSingle[graphList.size()])	
	                    		)
	                );
	            }		
	        }
    		
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql, se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());				
		}		
		
		return code;
	}	
	
	
	/**
	 * Counts sessions that start in each slice of [start, stop). It returns one item per slice,
	 * stamped with the slice start and labelled null. If start is not before stop, the response
	 * holds an empty array.
	 */
	public NbiCodeRadiusTimeStatisticResponce getTotalSessionTimeStat(Date start, Date stop, long step, String apDomain, StatisticCons.ClientType type, String nasIp) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s", start, stop, step, apDomain, type);        
        
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        
        
		// Prepared once and reused for every slice. Only the bound parameters change between
		// executions.
		StringBuilder sql = new StringBuilder("select count(*) from radacct where acctstarttime>=? and acctstarttime<?");
		
		sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty())
        {
        	sql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }     
        
        sql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        
		
		if (nasIp != null) {
			sql.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }		
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {
                try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                	setSqlInfo(connection, sql.toString());
                                    
                    // start is a local variable that is reassigned each pass, so the caller's
                    // start Date object is not replaced. The loop ends only if each rcStop is
                    // later than its start.
                    while (start.getTime() < stop.getTime()) {
                        Date rcStop = new Date();
                        // rcStop starts as a new Date. Its value after normalizeInterval, given
                        // start, stop and step, is used as the exclusive end of this slice.
                        TimeTools.normalizeInterval(start, rcStop, stop, step);

                        statement.setTimestamp(1, new Timestamp(start.getTime()));
                        statement.setTimestamp(2, new Timestamp(rcStop.getTime()));
                        
                        if (nasIp != null) {
                			// Rebound on every pass, although the value never changes between
                			// slices.
                			statement.setString(3, CommonUtils.escapeLike(nasIp));        			
                        }                        
                                                
                        int sum;
                        try (ResultSet r = statement.executeQuery()){                        
                            
                            // count(*) always returns one row. The else branch is only a fallback
                            // that reports zero.
                            if(r.next()) {
                            	sum = r.getInt(1);
                            } else {
                            	sum = 0;
                            }  
                            
                            NbiRadiusItemGraphSingle[] itemArray = new NbiRadiusItemGraphSingle[1];
                            itemArray[0] = new NbiRadiusItemGraphSingle(null, sum);
                            
    						NbiRadiusStatisticItemArray array = 
    								new NbiRadiusStatisticItemArray(start.getTime(), new NbiRadiusItemGraphArray(itemArray));  
    						
    						rrdValues.add(array);
                        }
                        // The next slice begins exactly where this one ended. With the half-open
                        // bounds, each record is counted in at most one slice.
                        start = rcStop;
                    }
                }
    		}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql.toString(), se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());			
		}	        
				
		// Reached only when no exception was thrown, so rrdValues holds every completed slice.
		NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();  
	  
		responce.setResponse(
				new NbiRadiusStatisticArray(
					rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])
				) 
		);
		
		
		return responce;
    } 	
	
	
	/**
	 * Sums the column named by traffic.getAcctField() for each slice of [start, stop). Each value
	 * is labelled with the traffic enum name and stamped with the slice start. The slicing follows
	 * the same rules as getTotalSessionTimeStat.
	 */
	public NbiCodeRadiusTimeStatisticResponce getTotalTrafficTimeStat(Date start, Date stop, long step, String apDomain, StatisticCons.ClientType type, StatisticCons.TrafficType traffic, String nasIP) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s", start, stop, step, apDomain, type);        
        
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        
		// The column name comes from the TrafficType constant and is written into the SQL text,
		// not bound.
		StringBuilder sql = new StringBuilder(String.format("select SUM(%s) from radacct where acctstarttime>=? and acctstarttime<?", traffic.getAcctField()));
		
		sql.append(" and ");		
        sql.append(getSsidTypeFilter(type, null, false));
        
        if (apDomain != null && !apDomain.isEmpty())
        {
        	sql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        
        sql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
            
        if (nasIP != null) {
			// The column name is written literally here, while other methods take it from
			// Radacct.nasipaddress.
			sql.append(" and nasipaddress like ?");
        }
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {
                try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                	setSqlInfo(connection, sql.toString());
                                    
                    while (start.getTime() < stop.getTime()) {
                        Date rcStop = new Date();
                        // As in the session method, rcStop after this call is used as the
                        // exclusive end of the slice.
                        TimeTools.normalizeInterval(start, rcStop, stop, step);
                        statement.setTimestamp(1, new Timestamp(start.getTime()));
                        statement.setTimestamp(2, new Timestamp(rcStop.getTime()));
                        
                        if (nasIP != null) {
                			statement.setString(3, CommonUtils.escapeLike(nasIP));        			
                        }                        
                                                
                        double sum;
                        try (ResultSet r = statement.executeQuery()){                         
                            // SUM over a slice with no matching rows returns SQL NULL, and that
                            // NULL becomes 0.
                            if( r.next()) {
                            	BigDecimal aggregateVal = r.getBigDecimal(1);
                            	// toBigInteger drops any fraction before the conversion to double,
                            	// so a sum of 12.7 is reported as 12.0.
                            	sum = (aggregateVal == null ? 0D : aggregateVal.toBigInteger().doubleValue());
                            } else {
                            	sum = 0D;
                            }  
                            
                            NbiRadiusItemGraphSingle[] itemArray = new NbiRadiusItemGraphSingle[1];
                            // The label is the enum constant name, so every slice carries the same
                            // label.
                            itemArray[0] = new NbiRadiusItemGraphSingle(traffic.name(), sum);
                            
    						NbiRadiusStatisticItemArray array = 
    								new NbiRadiusStatisticItemArray(start.getTime(), new NbiRadiusItemGraphArray(itemArray));  
    						
    						rrdValues.add(array);
                        }
                        // Slices stay contiguous and never overlap, exactly as in the
                        // session-count loop.
                        start = rcStop;
                    }
                }
    		}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql.toString(), se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());			
		}	        
				
		NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();  
	  
		responce.setResponse(
				new NbiRadiusStatisticArray(
					rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])
				) 
		);
		
		return responce;
    } 	
	
	/**
	 * Counts sessions per acctapdomain in [start, stop) and orders the groups from most to fewest
	 * sessions. All groups are returned, and none is cut off. Here the domain clause comes before
	 * the AP-domain clause, but the NAS parameter still binds at index 3.
	 */
	public NbiGraphItemResponse getTopTotalSessionsByApdomain(Date start, Date stop, String apDomain, StatisticCons.ClientType type, String nasIp) throws CyberixException {
		StringBuilder whereSql = new StringBuilder("acctstarttime>=? and acctstarttime<?");
		
		whereSql.append(" and ");
		whereSql.append(getSsidTypeFilter(type, null, false));
		
        
        whereSql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));		
		
        
        if (apDomain != null && !apDomain.isEmpty())
        {
        	whereSql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        
        
        if (nasIp != null) {
			whereSql.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }        
        
		// Groups by the stored acctapdomain but returns it through REVERSE, so the label has its
		// characters in reverse order; for example, "abc" becomes "cba". The count alias a drives
		// the descending order.
		String sql = String.format("select REVERSE(" + Radacct.acctapdomain.name() +"), count(*) as a from radacct where %s group by " + Radacct.acctapdomain.name() + " "
				+ "order by a desc", whereSql.toString());
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();		
				
        // query
		NbiGraphItemResponse code;		
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {

	            try (PreparedStatement statement = connection.prepareStatement(sql)) {	          
	            	setSqlInfo(connection, sql);
	            	statement.setTimestamp(1, new Timestamp(start.getTime()));
	            	// The stop bound is exclusive, as in the other queries.
	            	statement.setTimestamp(2, new Timestamp(stop.getTime()));
	            	
            	    if (nasIp != null) {
	            		statement.setString(3, CommonUtils.escapeLike(nasIp));
	            	}	         
	            		           	
	            	List<NbiRadiusItemGraphSingle> graphList = new ArrayList<>();
	            	
	                try (ResultSet r = statement.executeQuery()){
	                    while (r.next()) {
	                    	// The reversed domain string is the label, and the session count is
	                    	// read as a double.
	                    	graphList.add(new NbiRadiusItemGraphSingle(
	                    			r.getString(1),
	                    			r.getDouble(2)
	                    	));
	                    }
	                }

	                code = new NbiGraphItemResponse(
	                    		new NbiRadiusItemGraphArray(
	                    			graphList.toArray(new NbiRadiusItemGraphSingle[graphList.size()])	
	                    		)
	                );
	            }		
	        }
    		
		} catch (CyberixException ee) {
			// Domain exceptions pass through, SQL errors become DBException, and anything else
			// becomes SystemErrorException, the same as in the other methods.
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql, se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());				
		}		
		
		return code;
	}
			

	
}
