/*
 * Backs java.util.prefs nodes with one XML PropertySet that every node shares through a static
 * field, loaded at class initialisation from a classpath resource. Reads of the license key reload
 * that resource when the cached value is missing or the text "null", and cache what they find.
 * Flushing writes the whole set to a file in the working directory. Storing a null license value,
 * or removing the license key, deletes the license file.
 */
package com.norlelio.licm.pref;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.opensymphony.module.propertyset.xml.XMLPropertySet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * LicenseManager Preferences implementation which simply stores everything into one
 * file.
 * 
 */
public class MulePropertySetPreferences extends AbstractPropertySetPreferences {

	private static final String LICENSE_KEY_STRING = "license";

	private static final String PROPERTY_SET_TYPE = "xml";
	
	/**
	 * Runs when the class loads; the file name declared below is a compile-time constant, so
	 * loadPropertySet can already use it here.
	 */
	private static PropertySet propertySet = loadPropertySet();

	// Note: Don't use a fully qualified filename here because it is referenced
	//   as a resource.
	private static final String PROPERTY_SET_XML_FILENAME = "muleLicenseKey.lic";

	public MulePropertySetPreferences(MulePropertySetPreferences parent, String name) {
		super(parent, name);
	}

	@Override
	@SuppressWarnings(value="UI_INHERITANCE_UNSAFE_GETRESOURCE")
	protected void flushSpi() throws BackingStoreException {
		try {
            // A relative name, so the file is written to the process's working directory rather
            // than to where the classpath lookup found it.
            FileWriter writer = new FileWriter(PROPERTY_SET_XML_FILENAME);
            ((XMLPropertySet) propertySet).save(writer);
            writer.close();
        } catch (Exception e) {
        	System.out.println("Error persisting PropertySet");
            throw new BackingStoreException(e);
        }
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		return new MulePropertySetPreferences(this,name);
	}

	@Override
	protected String getSpi(String key) {
		String value = super.getSpi(key);
		// Java null and the text "null", in any letter case, both count as absent; only the
		// license key gets the reload fallback.
		if (value == null || value.compareToIgnoreCase("null") == 0) {
			if (key.compareToIgnoreCase(LICENSE_KEY_STRING) == 0) {
				if (propertySet.getText(key) == null || propertySet.getText(key).compareToIgnoreCase("null") == 0) {
					PropertySet props = loadPropertySet();
					// The fresh set is queried under getFullPath(key), and a usable value is
					// stored back under that same path in the shared set.
					value = props.getText(getFullPath(key));
					// cache the loaded value and do not load the resource again
					if (value != null && value.compareToIgnoreCase("null") != 0) {
						propertySet.setText(getFullPath(key), value);
					}
				}
			}
		}
		return value;
	}

	@Override
	protected PropertySet getPropertySet() {
		return propertySet;
	}

	@Override
	protected void putSpi(String key, String value) {
		super.putSpi(key,value);
		if (key.compareToIgnoreCase(LICENSE_KEY_STRING) == 0) {
			// Clearing the license with null or "null" deletes the persisted file as well as the
			// entry.
			if (value == null || value.compareToIgnoreCase("null") == 0) {
				removeLicenseFile();
			}
		}
	}

	@Override
	protected void removeSpi(String key) {
		super.removeSpi(key);
		if (key.compareToIgnoreCase(LICENSE_KEY_STRING) == 0) {
			removeLicenseFile();
		}
	}

	@SuppressWarnings("static-access")
	private void removeLicenseFile() {
		Thread currentThread = Thread.currentThread();
		ClassLoader loader = currentThread.currentThread().getContextClassLoader();
		URL licenseUrl = loader.getResource(PROPERTY_SET_XML_FILENAME);
		// Without a classpath resource, the relative name resolves against the working directory,
		// where flushSpi writes.
		if (licenseUrl == null) {
			// Resource not found, search current directory.
			File propertySetFile = new File(PROPERTY_SET_XML_FILENAME);
			if (propertySetFile.exists()) {
				propertySetFile.delete();
			}
		} else {
			File propertySetFile = new File(licenseUrl.getFile());
			if (propertySetFile.exists()) {
				propertySetFile.delete();
			}
		}
	}
	
	@SuppressWarnings({"AP_OPEN_RESOURCE_IN_FINALLY","RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE","OS_OPEN_STREAM"})
	private static PropertySet loadPropertySet() {
    	PropertySet propertySet = null;
    	try {
	        // Rethrowing unchecked here makes the class's static initialisation fail.
	        propertySet = PropertySetManager.getInstance(PROPERTY_SET_TYPE, new HashMap());
	    } catch (Exception e) {
	    	System.out.println("Failed to load PropertySet target class");
	        throw new RuntimeException(e);
	    } 
    	InputStream licenseStream = null;
    	try {
    		ClassLoader loader = Thread.currentThread().getContextClassLoader();
    	    licenseStream = loader.getResourceAsStream(PROPERTY_SET_XML_FILENAME);
    		// A missing resource leaves the set as PropertySetManager returned it, with nothing
    		// loaded.
    		if (licenseStream != null) {
    			try {
    		    	((XMLPropertySet)propertySet).load(licenseStream);
    			} catch (Exception e) {
    				// Unreadable license file: start with an empty property set
    				propertySet.init(new HashMap(),new HashMap());
    			}
    		}    		
        } finally {
        	if (licenseStream != null) {
        		try {
					licenseStream.close();
				} catch (IOException e) {
					// Doesn't matter ...
				}
        	}
        }
		return propertySet;
    }	

}
