/*
 * Builds RadiusNbiClient instances for a commons-pool2 object pool, each created from the same
 * WSDL URL, login and password and sharing this class's logger. wrap puts each client in a
 * DefaultPooledObject so the pool can track its state.
 */
package org.cyberix.softwlc.apb.pool;

import java.net.URL;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.client.RadiusNbiClient;

public class NbiClientFactory extends BasePooledObjectFactory<RadiusNbiClient> {

	private static final Logger logger = LogManager.getLogger(NbiClientFactory.class);
	private final URL wsdlUrl;
	private final String login;
	private final String password;


	public NbiClientFactory(final URL wsdlUrl, final String login, final String password) {
		this.wsdlUrl = wsdlUrl;
		this.login = login;
		this.password = password;
	}

	@Override
	public RadiusNbiClient create() throws Exception {
		// The pool's makeObject calls create and then wrap, so an exception from the client
		// constructor propagates to the pool.
		return new RadiusNbiClient(wsdlUrl, login, password, logger);
	}

	@Override
	public PooledObject<RadiusNbiClient> wrap(RadiusNbiClient radiusNbiClient) {
		return new DefaultPooledObject<>(radiusNbiClient);
	}

}
