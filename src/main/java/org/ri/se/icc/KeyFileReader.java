package org.ri.se.icc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Polls for the key file and posts its content once, then the thread ends.
 */
public class KeyFileReader implements Runnable 
{
	private ConfigUnit configUnit;
	
	/**
	 * Key configuration; its key is the path of the key file to wait for
	 * 
	 * @param configUnit
	 */
	public KeyFileReader(ConfigUnit configUnit)
	{
		this.configUnit = configUnit;
	}
	
	public boolean keyFileExists()
	{
		File f = new File(configUnit.getKey());
		
		return f.exists();
	}

	@Override
	public void run() 
	{
		// Loops until a readable, non-empty file appears; empty or unreadable files keep the wait
		// going.
		while(true)
		{
			if(keyFileExists())
			{
				System.out.println("Key file exists !");
				
				byte[] content = null; 
				try 
				{
					content = Files.readAllBytes(Paths.get(configUnit.getKey()));
				} 
				catch (IOException e1) 
				{
					System.err.println("Problem when reading key file !");
					e1.printStackTrace();
				}
				
				if(Objects.isNull(content) || content.length == 0);
				else
				{
					// The file content is sent as-is; no trimming is done.
					configUnit.setValue(new String(content));
					break;
				}
			}
			
			try 
			{
				System.err.println("Lets wait for antoher second to find " + "'" + configUnit.getKey() + "' file !");						
				
				// Waits 10000 ms between checks, ten seconds, not the one second the message says.
				Thread.sleep(10000);
			} 
			catch (InterruptedException e) 
			{
				// An interrupt is printed and ignored, so the loop can't be stopped this way.
				e.printStackTrace();
			}
		}
		
		System.err.println("Contents of key file successfully loaded !");
		
		try 
		{
			System.out.println("Sending " + configUnit.getKey() + " data ... ");
			new RestPostClient().sendPost(configUnit);
			System.out.println("=============================================================");
			System.out.println("=================== Shutting down Unility ===================");
			System.out.println("=============================================================");
		} 
		catch (Exception e) 
		{
			System.err.println("Problems when sending key (credentilas) data !");
			e.printStackTrace();
		}
						
	}

}
