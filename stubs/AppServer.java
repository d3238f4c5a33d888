// Stand-in for the application server, not the real one: java -cp CP stubs/AppServer.java PORT RMIPORT USER PASSWORD
import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.ee.impl.presentation.rmi.PresentationManagerImpl;
import com.sun.corba.ee.impl.presentation.rmi.proxy.StubFactoryFactoryProxyImpl;
import com.sun.corba.ee.spi.orb.ORB;
import java.io.IOException;
import java.net.*;
import java.rmi.registry.LocateRegistry;
import java.util.*;
import java.util.concurrent.*;
import javax.management.*;
import javax.management.remote.*;
import javax.management.remote.rmi.*;
import javax.naming.*;
import javax.rmi.PortableRemoteObject;
import static javax.rmi.PortableRemoteObject.*;
import javax.security.auth.Subject;

/**
 * Starts a JMX agent with one MBean whose shutdown operation exits the process after 300 ms,
 * served over RMI at the registry port and over IIOP through a CORBA naming service, both checking
 * the user and password from the third and fourth arguments. Connections to the first port that
 * send a MUX stop line then STOP exit at once; others are relayed byte for byte to the ORB's port.
 */
public class AppServer {

	public interface J2EEServerMBean {
		void shutdown();
	}

	static void relay(Socket from, Socket to) {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		((PresentationManagerImpl) ORB.getPresentationManager())
			.setDynamicStubFactoryFactory(new StubFactoryFactoryProxyImpl());
		MBeanServer mbs = MBeanServerFactory.createMBeanServer();
		mbs.registerMBean(new StandardMBean((J2EEServerMBean) () -> {
			System.out.println("stopped by J2EEServer shutdown");
			Executors.newSingleThreadScheduledExecutor().schedule(() -> System.exit(0), 300, TimeUnit.MILLISECONDS);
		}, J2EEServerMBean.class), new ObjectName("fensalor:j2eeType=J2EEServer,name=server"));

		Hashtable<String, Object> env = new Hashtable<>();
		env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
			if (!Arrays.equals((Object[]) credentials, new String[] {args[2], args[3]}))
				throw new SecurityException("wrong user or password");
			return new Subject();
		});
		LocateRegistry.createRegistry(Integer.parseInt(args[1]));
		JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
			"service:jmx:rmi:///jndi/rmi://localhost:" + args[1] + "/jmxrmi"), env, mbs).start();

		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("com.sun.corba.ee.POA.ORBPersistentServerPort", "" + free.getLocalPort());
		ORB orb = (ORB) ORB.init(args, null);
		new TransientNameService(orb);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.glassfish.jndi.cosnaming.CNCtxFactory");
		env.put("java.naming.corba.orb", orb);
		new InitialContext(env).createSubcontext("jmx").createSubcontext("rmi");
		new RMIConnectorServer(new JMXServiceURL("service:jmx:iiop:///jndi/jmx/rmi/RMIConnector"), env,
			new RMIServerImpl(env) {
				protected void export() throws IOException {
					exportObject(this);
				}
				public java.rmi.Remote toStub() throws IOException {
					return PortableRemoteObject.toStub(this);
				}
				protected RMIConnection makeClient(String id, Subject subject) throws IOException {
					RMIConnection client = new RMIConnectionImpl(this, id, null, subject, env);
					exportObject(client);
					return (RMIConnection) PortableRemoteObject.toStub(client);
				}
				protected void closeClient(RMIConnection client) throws IOException {
					unexportObject(client);
				}
				protected String getProtocol() {
					return "iiop";
				}
				protected void closeServer() throws IOException {
					unexportObject(this);
				}
			}, mbs).start();

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("ready");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> {
				try {
					byte[] head = socket.getInputStream().readNBytes(10);
					if (new String(head).equals("MUX stop\r\n")
						&& new String(socket.getInputStream().readAllBytes()).equals("STOP")) {
						System.out.println("stopped by MUX stop");
						System.exit(0);
					}
					Socket iiop = new Socket("localhost", free.getLocalPort());
					iiop.getOutputStream().write(head);
					new Thread(() -> relay(iiop, socket)).start();
					relay(socket, iiop);
				} catch (IOException e) {
				}
			}).start();
		}
	}
}
