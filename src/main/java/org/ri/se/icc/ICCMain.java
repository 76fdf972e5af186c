package org.ri.se.icc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Setup helper that runs two independent steps, each only when its JSON config file sits in the
 * working directory.
 */
public class ICCMain 
{
	
	/**
	 * Provide data in:
	 * 1) hostconfig.json file
	 * 2) keyconfig.json file
	 * 
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException 
	{
		System.out.println("=================== Executing Unility ===================");
		
		String myip = "myip.cfg";
		
		ICCMain iccMain = new ICCMain();
		
		// Registration runs before the key step, so the runner script is written before the key
		// thread starts.
		if(new File("hostconfig.json").exists())
		{
			iccMain.registerHost(myip);
		}
		
		if(new File("keyconfig.json").exists())
		{
			iccMain.sendKeyFile();
		}				
	}

	
	/**
	 * Wait in the background for the key file (credentials) and send it
	 * 
	 * @throws IOException
	 */
	public void sendKeyFile() throws IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		
		System.out.println("Sending ganache credentials !");
		System.out.println("Loading key (credential) configurtion !");
		ConfigUnit configUnit = mapper.readValue(new File("keyconfig.json"), ConfigUnit.class);
		System.out.println("Successfully loaded folloiwng key (credential) configurtion: ");
		System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(configUnit));
		
		// An old key file is removed first, so the watcher thread waits for a freshly written one
		// and does not send stale content.
		if(new File(configUnit.getKey()).exists())
		{
			new File(configUnit.getKey()).delete();
		}
		
		// The watcher runs on its own non-daemon thread, so the JVM stays alive until it finishes
		// after main returns.
		Thread t = new Thread(new KeyFileReader(configUnit));
		t.start();
	}
	
	/**
	 * Register current host: load its configuration, detect its IP and submit it
	 * 
	 * @param myip
	 * @throws IOException 
	 */
	public void registerHost(String myip) throws IOException
	{
		System.out.println("Registering host !");
		
		System.out.println("Loading host configurtion !");
		ObjectMapper mapper = new ObjectMapper();
		ConfigUnit configUnit = mapper.readValue(new File("hostconfig.json"), ConfigUnit.class);
		System.out.println("Successfully loaded folloiwng host configurtion: ");
		System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(configUnit));
		
		submit(configUnit, myip);
	}
	

	/**
	 * Overwrites instalganashe.sh in the working directory on each call; a write failure is
	 * printed and not rethrown.
	 */
	public void produceRunnerFile(ConfigUnit configUnit) 
	{
		System.out.println("Producing ganache runner files with IP address !");
		
		StringBuffer 	buff = new StringBuffer();
						
		buff.append("#!/bin/bash\n\n");
		buff.append("echo \"Running ./ganache-cli - command\"\n\n");
		// Only the first of several addresses joined by ";" goes into the -h option, which takes one
		// host; a ";" in the script would end the command.
		buff.append("ganache-cli -e 10000000000 -h " + configUnit.getValue().split(";")[0] + " -g 2000 -a 25 | tee -a store.txt\n");
				
		String path = "instalganashe.sh";
		
		try 
		{
			Files.write(Paths.get(path), buff.toString().getBytes());
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * First check if file with IP address exists and then submit configuration to the server
	 * 
	 * @param configUnit
	 * @param myip
	 * @return
	 * @throws IOException 
	 */
	public boolean submit(ConfigUnit configUnit, String myip) throws IOException
	{
		// Returns false without throwing for each setup problem; only reading the IP file can
		// throw.
		if(Objects.isNull(configUnit))
		{
			System.err.println("Input object (ConfigUnit) is null !");
			return false;
		}
		
		
		// check that the required field is present
		if(Objects.isNull(configUnit.getRequired()))
		{
			System.err.println("Invalid configuration for this utility. Required filed of configuratin is missing !");
			return false;
		}
		
		ConfigUnit cu = null;
		
		if(new File(myip).exists())
		{
			byte[] ip = Files.readAllBytes(Paths.get(myip));
			String strIp = new String(ip);
			strIp = strIp.trim();
			if(strIp.length() > 7)
			{
				configUnit.setValue(strIp);
				
				cu = configUnit;
			}
			else
			{
				System.err.println("'myip' file is empty. Using already specified IP in the 'hostconfig.json' !");
				// This call clears the value first, so the IP from hostconfig.json is replaced,
				// not kept.
				cu = getHostData(configUnit);
			}
		}
		else
		{
			// get host IP addresses
			cu = getHostData(configUnit);
		}
				
		if(Objects.isNull(cu))
		{
			System.err.println("Problems when getting host data. May be host name " + "'" + configUnit.getKey() + "'" + " is not correct !");
			return false;
		}
		
		String serialized = toJSON(cu);
		
		if(Objects.isNull(serialized))
		{
			System.err.println("Problems when serializing ConfigUnit object !");
			return false;
		}		

		//send post request with the configuration 
		try 
		{
			System.out.println("Sending host data ... ");
			// A send failure is only printed; the method still writes the runner file and returns
			// true.
			new RestPostClient().sendPost(cu);  
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		System.out.println(serialized);
		
		// Uses configUnit, not cu; both refer to the same object whenever cu is non-null.
		produceRunnerFile(configUnit);
		
		return true;				
	}
	
	/**
	 * Serialize configuration into JSON string
	 * 
	 * @param cu
	 * @return
	 */
	public String toJSON(ConfigUnit cu)
	{
		ObjectMapper objectMapper = new ObjectMapper();
		
		try {
			return objectMapper.writeValueAsString(cu);
		} 
		catch (JsonProcessingException e) 
		{
			return null;
		}		
	}
	
	/**
	 * Get host data: the non-loopback IPv4 addresses of all interfaces that are up
	 * 
	 * @param configUnit
	 * @return
	 */
	public ConfigUnit getHostData(ConfigUnit configUnit)
	{
		configUnit.setValue("");
		
		try 
		{
			// Only the "hostname" mode is handled; any other value, and a SocketException, return
			// null.
			if(configUnit.getRequired().equalsIgnoreCase("hostname"))
			{
				Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
				
				while(eni.hasMoreElements())
				{
					NetworkInterface ifc = eni.nextElement();
					if(ifc.isUp())
					{
						Enumeration<InetAddress> ena = ifc.getInetAddresses();
						while(ena.hasMoreElements())
						{
							InetAddress ia = ena.nextElement();
							
							// Skips 127.x loopback and any address containing ":" (IPv6), leaving
							// non-loopback IPv4 only.
							if(ia.getHostAddress().startsWith("127."));
							else if(ia.getHostAddress().contains(":"));
							else
								configUnit.setValue((configUnit.getValue().length() == 0) ? ia.getHostAddress() : configUnit.getValue() + ";" + ia.getHostAddress());							
						}
					}
					else
						System.err.println("Network interface" + " '" + ifc.getDisplayName() + "' " + "was not up !");
				}
				
				System.out.println("My IP Addresses : " + configUnit.getValue());
				
				return configUnit;
			}			
			else
				System.err.println("Invalid configuration for this utility !");
		} 
		catch (SocketException se) 
		{
			System.err.println("Problems when getting host data :" + se.getMessage());
		}
		
		return null;
	}
}
