package com.fensalor.server;

import com.fensalor.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * 关闭apusic应用服务器的启动类.
 * <p>
 */
public class Shutdown {

    private static StringManager sm = StringManager.getManager();

    public static void main(String args[]) throws Exception {

	// Default port, kept when the port file is missing or unreadable or has no numeric "port"
	// entry; the same port serves the socket stop and the default IIOP provider URL.
	int port = 6888;
	
       InputStream in = null;
       try {
           String domain = System.getProperty("com.fensalor.domain.home", "");
           File portFile = new File(domain, "bin/port.fensalor");
           in = new FileInputStream(portFile);
           Properties props = new Properties();
           props.load(in);
           // A missing "port" key makes parseInt receive null and throw, which the empty catch
           // swallows, so 6888 stays.
           port = Integer.parseInt(props.getProperty("port"));
       } catch (Exception e) {
       } finally {
           if (in != null) {
               try {
                   in.close();
               } catch (Exception e) {
               }
           }
       }
	 
		   // With no arguments, the plain socket stop is tried first.
		   if(args.length<1){
			   Socket socket = null;
			     OutputStream stream = null;
			 // "MUX stop\r\n" header sent ahead of the stop command
			 byte []header = {0x4D, 0x55, 0x58, 0x20, 0x73, 0x74, 0x6F, 0x70, 0x0D, 0x0A};
			   try {
			   socket = new Socket("localhost", port);
		         stream = socket.getOutputStream();
		         String shutdown = "STOP";
				 
				stream.write(header);
		        stream.write(shutdown.getBytes());
		        stream.flush();
		        // Exits only after the write and flush succeed; if connecting fails, the exception
		        // is swallowed and control falls through to the usage check below, which exits
		        // with status 1 because args is empty.
		        System.exit(0);
			   } catch (Exception e) {
			   } finally {
				   if (stream != null) {
		                try {
		                    stream.close();
		                } catch (IOException e) {
		                }
		            }
		            if (socket != null) {
		                try {
		                    socket.close();
		                } catch (IOException e) {
		                }
		            }
			   }	   
	   }
	   
        if (args.length < 2) {
            System.err.println(sm.get("shutdown.usage"));
            System.exit(1);
        }

        Hashtable< String, String > env = new Hashtable< String, String >();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.fensalor.naming.jndi.CNContextFactory");
        env.put("java.naming.security.principal", args[0]);
        env.put("java.naming.security.credentials", args[1]);
	  // A third argument sets the provider URL; otherwise IIOP on localhost at the port read above
	  // is used.
	  if ( args.length > 2 )
            env.put(Context.PROVIDER_URL, args[2]);
	  else
            env.put(Context.PROVIDER_URL,"iiop://localhost:"+port);	 

	  JMXConnector connector = null;
	  if(args.length > 2 && args[2].trim().toLowerCase().startsWith("rmi://")) {
			connector = getJMXConnector(args[2].trim().toLowerCase(), args[0], args[1]);
            
	  } else {
            Context nctx = new InitialContext(env);
            connector = (JMXConnector)nctx.lookup("jmx/rmi/RMIConnector");
	  }
        if( null != connector ){
            connector.connect();
            MBeanServerConnection mbs = connector.getMBeanServerConnection();
            try {
		  // The domain wildcard matches any domain, so every J2EEServer MBean found is shut down.
		  ObjectName pattern = new ObjectName("*:j2eeType=J2EEServer,*");
		  Set<ObjectName> result = mbs.queryNames(pattern, null);
                   for(ObjectName name : result){
					mbs.invoke(name, "shutdown", new Object[]{}, new String[]{});
                   }
            } finally {
                // Closed even when invoke throws, so the connection is released before the
                // exception propagates.
                connector.close();	    
            }
        }	 
    }
    private static JMXConnector getJMXConnector(String server,String user,String password) throws IOException {
    	int index=server.lastIndexOf(":");
    	String host="";
    	String port="";
    	if(index>0)
    	{
    		host=server.substring(6,index);
    		port=server.substring(index+1);
    	}
    	try {
    		JMXServiceURL url = new
    				JMXServiceURL("service:jmx:rmi://"+host+":"+port+"/jndi/rmi://"+host+":"+port+"/jmxrmi");
    		Map<String, Object> env=new HashMap<String, Object>();
    		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.rmi.registry.RegistryContextFactory");
    		String[] credentials = new String[] {user, password};
    		// Credentials are passed as a user and password String array under the standard JMX
    		// credentials key.
    		env.put("jmx.remote.credentials", credentials);
    		JMXConnector  connector = JMXConnectorFactory.newJMXConnector(url, env);
    		connector.connect(env);
    		return connector;
    	} catch (Exception e) {
   		  // Any failure is passed on, so the tool exits with an error.
   		  throw e;
   	  }
    }
}
