// Stand-in for the configuration server that collects the hosts' IPs and keys; it is not that server.
// JDK only, started with no build: java stubs/ConfigServer.java [port]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * Prints each POSTed JSON body on one line and answers 200; other methods get 405.
 */
public class ConfigServer 
{
	
	/**
	 * Start the stand-in on the given port, 8080 by default
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception 
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> 
		{
			int code = 405;
			if(exchange.getRequestMethod().equals("POST"))
			{
				System.out.println(new String(exchange.getRequestBody().readAllBytes()));
				code = 200;
			}
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Configuration server stand-in listening on port " + port);
	}
}
