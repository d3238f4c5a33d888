/*
 * Runs Shutdown in child JVMs against an AppServer process and checks the exit code and output. It
 * also checks which stop path the server reports: its plain port, JMX over RMI, or naming over
 * IIOP. setUp gives each test two free ports and a temp domain whose bin/port.fensalor names the
 * first port. tearDown kills any server still running.
 */
package com.fensalor.server;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.Timeout;

public class ShutdownTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private int port, rmiPort;
	private Path domain;
	private Process server;
	private BufferedReader serverOut;

	/**
	 * The child inherits the test classpath and gets the temp domain as its home. Merging stderr
	 * into stdout lets callers see exception text.
	 */
	private Process java(String main, String... args) throws IOException {
		ProcessBuilder builder = new ProcessBuilder("java",
			"-Dcom.fensalor.domain.home=" + domain, "-cp", System.getProperty("surefire.test.class.path"), main);
		builder.command().addAll(List.of(args));
		return builder.redirectErrorStream(true).start();
	}

	private String shutdown(int exit, String... args) throws Exception {
		Process process = java("com.fensalor.server.Shutdown", args);
		// Reads all output before waitFor, so a full pipe cannot block the child.
		String out = new String(process.getInputStream().readAllBytes());
		// The output is the failure message, so a wrong exit code shows what Shutdown printed.
		assertEquals(out, exit, process.waitFor());
		return out;
	}

	@Before
	public void setUp() throws IOException {
		// Holding both sockets open at once keeps the two OS-chosen ports distinct.
		try (ServerSocket one = new ServerSocket(0); ServerSocket two = new ServerSocket(0)) {
			port = one.getLocalPort();
			rmiPort = two.getLocalPort();
		}
		domain = Files.createTempDirectory("domain");
		Files.writeString(Files.createDirectory(domain.resolve("bin")).resolve("port.fensalor"), "port=" + port);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.destroyForcibly();
	}

	private void startServer() throws IOException {
		server = java("stubs/AppServer.java", "" + port, "" + rmiPort, "admin", "secret");
		serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server is listening, so shutdown never races its startup.
		assertEquals("ready", serverOut.readLine());
	}

	private void assertStopped(String by) throws Exception {
		assertEquals("stopped by " + by, serverOut.readLine());
		assertEquals(0, server.waitFor());
	}

	@Test
	public void printsUsageWithOneArgumentOrNoServer() throws Exception {
		// No server is started here, so even the no-argument form must fail with usage.
		assertTrue(shutdown(1, "admin").startsWith("Usage: "));
		assertTrue(shutdown(1).startsWith("Usage: "));
	}

	@Test
	public void stopsThroughLocalPort() throws Exception {
		startServer();
		shutdown(0);
		assertStopped("MUX stop");
	}

	@Test
	public void stopsThroughJmxRmi() throws Exception {
		startServer();
		// A wrong password must give SecurityException and leave the server running.
		assertTrue(shutdown(1, "admin", "wrong", "rmi://localhost:" + rmiPort).contains("SecurityException"));
		assertTrue(server.isAlive());
		shutdown(0, "admin", "secret", "rmi://localhost:" + rmiPort);
		assertStopped("J2EEServer shutdown");
	}

	@Test
	public void stopsThroughNamingOverIiop() throws Exception {
		startServer();
		assertTrue(shutdown(1, "admin", "wrong", "iiop://localhost:" + port).contains("SecurityException"));
		assertTrue(server.isAlive());
		// With no URL, Shutdown must still reach the server, whose port is known only from
		// port.fensalor.
		shutdown(0, "admin", "secret");
		assertStopped("J2EEServer shutdown");
	}
}
