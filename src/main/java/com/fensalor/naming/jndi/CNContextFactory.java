/*
 * Builds CosNaming JNDI contexts whose lookups can yield ready JMX connectors. The static block
 * installs a proxy-based dynamic stub factory on the ORB presentation manager before any context
 * exists. getInitialContext delegates to CNCtxFactory with this class registered as the object
 * factory. That is what routes looked-up objects to getObjectInstance, which narrows them to
 * RMIServer.
 */
package com.fensalor.naming.jndi;

import com.sun.corba.ee.impl.presentation.rmi.PresentationManagerImpl;
import com.sun.corba.ee.impl.presentation.rmi.proxy.StubFactoryFactoryProxyImpl;
import com.sun.corba.ee.spi.orb.ORB;

import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.rmi.PortableRemoteObject;

import org.glassfish.jndi.cosnaming.CNCtxFactory;

public class CNContextFactory implements InitialContextFactory, ObjectFactory {

	static {
		((PresentationManagerImpl) ORB.getPresentationManager())
			.setDynamicStubFactoryFactory(new StubFactoryFactoryProxyImpl());
	}

	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
		Hashtable<Object, Object> cnEnv = new Hashtable<Object, Object>(env);
		// Replaces any OBJECT_FACTORIES the caller passed, so this class is the only factory
		// listed.
		cnEnv.put(Context.OBJECT_FACTORIES, CNContextFactory.class.getName());
		return new CNCtxFactory().getInitialContext(cnEnv);
	}

	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) {
		// A missing principal or password leaves a null slot in the array. A non-String value
		// throws ClassCastException.
		String[] credentials = new String[] {(String) env.get(Context.SECURITY_PRINCIPAL),
			(String) env.get(Context.SECURITY_CREDENTIALS)};
		return new RMIConnector((RMIServer) PortableRemoteObject.narrow(obj, RMIServer.class),
			Map.of("jmx.remote.credentials", credentials));
	}
}
