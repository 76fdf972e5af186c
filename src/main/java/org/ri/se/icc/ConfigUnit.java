package org.ri.se.icc;

/**
 * One configuration entry, as hostconfig.json and keyconfig.json hold it and as it is posted to the
 * configuration server.
 */
public class ConfigUnit 
{
	private String key;
	
	private String value;
	
	private String required;
	
	/**
	 * Host name, or the path of the key file
	 */
	public String getKey() 
	{
		return key;
	}
	
	/**
	 * Set host name, or the path of the key file
	 */
	public void setKey(String key) 
	{
		this.key = key;
	}
	
	/**
	 * IP addresses, or the content of the key file
	 */
	public String getValue() 
	{
		return value;
	}
	
	/**
	 * Set IP addresses, or the content of the key file
	 */
	public void setValue(String value) 
	{
		this.value = value;
	}
	
	/**
	 * What is required, such as "hostname"
	 */
	public String getRequired() 
	{
		return required;
	}
	
	/**
	 * Set what is required, such as "hostname"
	 */
	public void setRequired(String required) 
	{
		this.required = required;
	}
}
