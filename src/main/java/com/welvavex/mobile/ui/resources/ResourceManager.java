package com.welvavex.mobile.ui.resources;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.TextUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages a collection of Strings, to support localization.
 * This generalized class reads a file in which each line holds one resource
 * in the form of keyname=value, where keyname is the "key" for the particular
 * resource String (i.e. LICENSE_DOWNLOAD).<br><br>
 * 
 * Line delimiters in the included files are not directly supported.  In order to accomplish
 * this, the "\n" (escaped new line character) must be used in the text input file.
 * The ResourceManager will automatically convert the input "\n" into a real line delimeter.
 * 
 * It is up to the user to make sure that common features exist in all the resource files
 * before ever reading them using this class. 
 */
public class ResourceManager
{
    private static Hashtable _resources;            // Hashtable of all the resource Strings.
    private final static char KEY_VALUE_DELIMITER = '=';
	/**
	 * Populates the resources contained in the filepath.
	 * 	 
	 * @param filepath The path to the input String of resources.
	 * 
	 * @throws Can throw an IOException while processing the resources file.
	 */
	public static void populateResources(String filepath) throws IOException
	{
        populateResources(filepath, null);	// pass in a null encoding value.
	}
	
    /**
     * Populates the resources contained in the filepath.
     * 
     * @param filepath The path to the input String of resources.
     * @param encoding The name of a supported character encoding.
     * 
     * @throws Can throw an IOException while processing the resources file.
     */
    public static void populateResources(String filepath, String encoding) throws IOException
    {
        populateResources(filepath, encoding, false); // pass in false
    }
    
    /**
	 * Populates the resources contained in the filepath.
	 * 
	 * @param filepath The path to the input String of resources.
     * @param replaceExistingResources If true, the values of already existing keys are replaced by the contents of this file. If false, the current resources are extended
     *
	 * @throws Can throw an IOException while processing the resources file.
	 */
	public static void populateResources(String filepath, boolean replaceExistingResources) throws IOException
	{
        populateResources(filepath, null, replaceExistingResources);	// pass in a null encoding value.
	}
    
    /**
     * Populates the resources contained in the filepath.
     * 
     * @param filepath The path to the input String of resources.
     * @param encoding The name of a supported character encoding.
     * @param replaceExistingResources If true, the values of already existing keys are replaced by the contents of this file. If false, the current resources are extended
     * @throws Can throw an IOException while processing the resources file.
     */
    public static void populateResources(String filepath, String encoding, boolean replaceExistingResources) throws IOException
    {
        String resourceList = null;
        
        try
        {
            String fileContent;
            
            // An empty encoding name is treated like null and falls back to the default-charset
            // read.
            if (encoding != null && encoding.length() > 0)
            {
                fileContent = TextUtil.readUnicodeFile(filepath, encoding);
                if (fileContent != null)
                {
                    // The content is already decoded with the given encoding.
                    resourceList = fileContent;
                }
            }
            else
            {
                fileContent = TextUtil.readUnicodeFile(filepath);
                
                if (fileContent != null)
                {
                    resourceList = new String(fileContent.getBytes());
                }
            }
        }
        catch (NullPointerException npe)
        {
            Debug.debugWrite("RM::PSR Unable to populate the resouces from file " + filepath + " -> caught: " + npe.toString(), true);
        }
        
        // Empty or unreadable input leaves the existing table untouched and only logs.
        if (resourceList != null && resourceList.length() != 0)	// if valid resources were read from the input filepath
        {
            // Split the input into its lines.
            Vector resourcesCollection = TextUtil.split(resourceList, "\n", encoding);
            int size = resourcesCollection.size();
            String[][] temp;
            
            // For extendExistingResources
            if (!replaceExistingResources)
            {
                // Extend mode creates the table on first use, so later lookups can find keys
                // without any prior population.
                if (_resources == null)        // if there are no resources yet, create a new hash table.
                {
                    _resources = new Hashtable(size);
                }
                else if (_resources.size() > 0)    // if there are already some resources, resize & repopulate the resource hash table.
                {
                    // The table is rebuilt with room for both sets, and entries with empty values
                    // are dropped during the copy.
                    Hashtable tempTable = new Hashtable(_resources.size() + size);
                    Enumeration e = _resources.keys();
                    
                    while (e.hasMoreElements())
                    {
                        String key = (String) e.nextElement();
                        String value = (String) _resources.get(key);
                        
                        if (value != null && value.length() > 0)    // if the value found was valid
                        {
                            tempTable.put(key, value);
                        }
                    }
                    
                    _resources = tempTable;
                }
                
                for (int i = 0; i < size; i++)    // extract out the key & value for each String element
                {
                    String newElement = (String) resourcesCollection.elementAt(i);
                    
                    if (newElement != null && newElement.length() > 0)    // if a valid string element was created from the split
                    {
                        if (encoding != null && encoding.length() != 0)
                        {
                            temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, encoding);
                        }
                        else
                        {
                            temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, true);
                        }
                        
                        // Lines without a usable key or value are skipped; a repeated key keeps
                        // the last value read.
                        if (temp != null && temp[0][0] != null && temp[0][1] != null)
                        {
                            _resources.put(temp[0][0], processPropValue(temp[0][1]));
                        }
                        
                        temp = null;
                    }
                }            	
            }
            // For replaceExistingResources: only keys that already exist get their value replaced
            else if (replaceExistingResources)
            {
                int resourcesCollectionCounter = 0;
                Hashtable tempTable = new Hashtable(size);
                
            	for (int counter = 0; counter < size; counter++)
                {
                    // This counter always equals counter, so each line is read exactly once.
                    String newElement = (String) resourcesCollection.elementAt(resourcesCollectionCounter);
                    
                    if (newElement != null && newElement.length() > 0)    // if a valid string element was created from the split
                    {
                        if (encoding != null && encoding.length() != 0)
                        {
                            temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, encoding);
                        }
                        else
                        {
                            temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, true);
                        }
                        
                        if (temp != null && temp[0][0] != null && temp[0][1] != null)
                        {
                            tempTable.put(temp[0][0], processPropValue(temp[0][1]));
                        }
                        
                        temp = null;
                    }
                    resourcesCollectionCounter++;
                }            	
            	
            	
            	Enumeration e = tempTable.keys();
                
                while (e.hasMoreElements())
                {
                    String key = (String) e.nextElement();
                    String value = (String) tempTable.get(key);
                    
                    // Keys not already present are ignored, and nothing changes if no table exists
                    // yet, so replace mode never adds keys.
                    if (_resources != null && _resources.containsKey(key) && value != null)    // if the value found was valid
                    {
                        // The stored value was already unescaped by processPropValue when
                        // tempTable was filled.
                        _resources.put(key, value);
                    }
                }
                
                tempTable.clear();

            }
            
        }
        else
        {
            Debug.debugWrite("RM::PSR Unable to populate the resouces from file " + filepath, true);
        }
    }
    
    /**
     * Add a resource to the current resource file. Resource files are implemented as Hashtables.
     */
    public static void addResource(String key, String value)
    {
        // Creates the table lazily so resources can be added before any file is populated.
        if (_resources == null)
            _resources = new Hashtable();
        
        _resources.put(key, value);
    }

	/**
	 * Turns each two-character "\n" escape into a real newline, recursing on the rest; for example
	 * "a\nb\nc" becomes three lines. Other escapes are left as they are.
	 */
	private static String processPropValue (String value)
	{
        StringBuffer retVal = new StringBuffer();        
        
        int i = value.indexOf("\\n");
        
        if (i != -1) 
        {
            retVal.append(value.substring(0,i));
            retVal.append("\n");	                                       	
            retVal.append(processPropValue(value.substring(i+2)));	                                       
            value = retVal.toString();
        }
		
		return value;
        
	}

	/**
	 * Returns a String that contains the <code>String</code> resource for the
	 * input resourceKey, or "#resourceKey#" if no such resource exists.
	 * 
	 * @param resourceKey The key into the resources to lookup.
	 */
	public static String getString(String resourceKey)
	{
		String resourceString;
		
		// A missing table and a missing key both yield "#key#", which makes untranslated keys
		// visible in the UI.
		if (_resources == null || _resources.size() == 0)
		{
			resourceString = "#" + resourceKey + "#";
		}
		else
		{
            resourceString = ((String) _resources.get(resourceKey));     
            if(resourceString == null){
                resourceString = "#" + resourceKey + "#";
            }            
		}
		
		return resourceString;
	}
	
	/**
	 * add support for using placeholder text for String Variables in resources.
	 * Simply use a String Variables (@Variable@) and pass in a Hashtable
	 * With the key being the Variable and value being the desired text to replace the Variable in the resource text
	 * 
	 * @param resourceKey Key to lookup resource String
	 * @param parameters Hashtable with a key of the Variable name and the value of the text to replace it with
	 * @return The resource text with its Variables replaced
	 */
	public static String getString(String resourceKey, Hashtable parameters)
	{
		String resourceString;
		
		// With no resources loaded, the bare key is returned unmarked, unlike the one-argument
		// lookup and the missing-key case below.
		if (_resources == null || _resources.size() == 0)
		{
			resourceString = resourceKey;
		}
		else
		{
            resourceString = ((String) _resources.get(resourceKey));     
            if(resourceString != null){
                // parameters must be non-null when the key exists; each @name@ placeholder is
                // replaced by its value in enumeration order.
                Enumeration e = parameters.keys();                
                while (e.hasMoreElements()) 
                {
                	String key = (String)e.nextElement();
                	String value = (String)parameters.get(key);
                	resourceString = TextUtil.replace(resourceString, "@" + key + "@", value);
                }								            
            }else{
            	resourceString = "#" + resourceKey + "#";
            }
		}
		
		return resourceString;
	}
	
}
