package org.ri.se.icc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Both jobs against a server in the test that keeps each posted body; runs in target/.
 */
public class ICCMainTest 
{
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	
	private static HttpServer server;
	
	private final ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Start the receiving server on a free port
	 */
	@BeforeAll
	static void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> 
		{
			received.add(new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
	
	/**
	 * Stop the receiving server
	 */
	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}
	
	/**
	 * Point the utility at the receiving server
	 */
	@BeforeEach
	void pointAtServer()
	{
		received.clear();
		System.setProperty("icc.server", "http://localhost:" + server.getAddress().getPort());
	}
	
	/**
	 * Remove the files that a test writes
	 */
	@AfterEach
	void removeFiles()
	{
		for(String name : new String[] {"hostconfig.json", "myip.cfg", "instalganashe.sh", "keyconfig.json", "test.key"})
		{
			new File(name).delete();
		}
	}
	
	/**
	 * Register the host: the IP from myip.cfg is posted and written into the runner script, of
	 * several addresses only the first
	 */
	@Test
	void registersHost() throws Exception
	{
		Files.writeString(Path.of("hostconfig.json"), "{\"key\":\"node1\",\"value\":\"\",\"required\":\"hostname\"}");
		Files.writeString(Path.of("myip.cfg"), "192.0.2.10\n");
		
		ICCMain.main(new String[0]);
		
		ConfigUnit posted = mapper.readValue(received.poll(5, TimeUnit.SECONDS), ConfigUnit.class);
		assertEquals("node1", posted.getKey());
		assertEquals("192.0.2.10", posted.getValue());
		assertTrue(Files.readString(Path.of("instalganashe.sh")).contains(" -h 192.0.2.10 "));
		
		ConfigUnit several = unit("hostname");
		several.setValue("192.0.2.10;192.0.2.11");
		new ICCMain().produceRunnerFile(several);
		assertTrue(Files.readString(Path.of("instalganashe.sh")).contains(" -h 192.0.2.10 -g 2000 -a 25 | tee"));
	}
	
	/**
	 * A missing required field, another mode, the detected addresses and a short myip.cfg
	 */
	@Test
	void submitRules() throws Exception
	{
		ICCMain iccMain = new ICCMain();
		
		assertFalse(iccMain.submit(unit(null), "myip.cfg"));
		assertTrue(received.isEmpty());
		
		assertNull(iccMain.getHostData(unit("disk")));
		
		String detected = iccMain.getHostData(unit("hostname")).getValue();
		for(String ip : detected.split(";"))
		{
			assertFalse(ip.startsWith("127.") || ip.contains(":"), ip);
		}
		
		Files.writeString(Path.of("myip.cfg"), "1.2.3.4");
		assertTrue(iccMain.submit(unit("hostname"), "myip.cfg"));
		assertEquals(detected, mapper.readValue(received.poll(), ConfigUnit.class).getValue());
	}
	
	/**
	 * With no server listening the runner file is still written
	 */
	@Test
	void submitWithoutServer() throws Exception
	{
		try (ServerSocket closed = new ServerSocket(0))
		{
			System.setProperty("icc.server", "http://localhost:" + closed.getLocalPort());
		}
		Files.writeString(Path.of("myip.cfg"), "192.0.2.10");
		
		assertTrue(new ICCMain().submit(unit("hostname"), "myip.cfg"));
		assertTrue(Files.readString(Path.of("instalganashe.sh")).contains(" -h 192.0.2.10 "));
	}
	
	/**
	 * Send the key file: the old file is deleted and only the freshly written content is posted
	 */
	@Test
	void sendsKeyFile() throws Exception
	{
		Files.writeString(Path.of("keyconfig.json"), "{\"key\":\"test.key\",\"value\":\"\",\"required\":\"key\"}");
		Files.writeString(Path.of("test.key"), "old key");
		
		new ICCMain().sendKeyFile();
		
		assertFalse(new File("test.key").exists());
		Files.writeString(Path.of("test.key"), "new key");
		ConfigUnit posted = mapper.readValue(received.poll(30, TimeUnit.SECONDS), ConfigUnit.class);
		assertEquals("test.key", posted.getKey());
		assertEquals("new key", posted.getValue());
	}
	
	/**
	 * A host configuration unit with the given required field
	 */
	private ConfigUnit unit(String required)
	{
		ConfigUnit configUnit = new ConfigUnit();
		configUnit.setKey("node1");
		configUnit.setRequired(required);
		return configUnit;
	}
}
