package org.ri.se.icc;

import java.util.ArrayList;

/**
 * List type for ConfigUnit entries; it adds no members of its own.
 */
public class ConfigList extends ArrayList<ConfigUnit>
{

}
