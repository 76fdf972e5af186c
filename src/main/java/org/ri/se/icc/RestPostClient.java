package org.ri.se.icc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a ConfigUnit as JSON to the configuration server named by the system property icc.server.
 */
public class RestPostClient 
{
	
	/**
	 * Send configuration to the server; throws when the connection fails or the answer is not 2xx
	 * 
	 * @param configUnit
	 * @throws IOException
	 */
	public void sendPost(ConfigUnit configUnit) throws IOException
	{
		byte[] body = new ObjectMapper().writeValueAsBytes(configUnit);
		
		String server = System.getProperty("icc.server", "http://localhost:8080");
		HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body);
		}
		
		int code = connection.getResponseCode();
		connection.disconnect();
		
		if(code < 200 || code > 299)
		{
			throw new IOException("Configuration server " + server + " answered " + code + " !");
		}
	}
}
