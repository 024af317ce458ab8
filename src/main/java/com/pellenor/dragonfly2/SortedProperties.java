package com.pellenor.dragonfly2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The Properties object is Hashtable internally which loses element order
 * 
 * This subclass will return keys and entrySets in sorted order
 * 
 */
@SuppressWarnings("serial")
public class SortedProperties extends Properties {
    /**
     * Returns the keys in sorted order.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public Set<Object> keySet() {
        // TreeSet orders keys by natural ordering, so every key must be mutually comparable (all
        // Strings in practice) or a ClassCastException is thrown.
        return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
    }

    /**
     * Returns the entries sorted by key.
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // The sorted copy is built fresh on each call, so changes to the returned set never reach
        // the properties table.
        Set<Map.Entry<Object, Object>> originalSet = super.entrySet();
        // A LinkedHashSet keeps the insertion order, which holds the sorted order produced below.
        Set<Map.Entry<Object, Object>> sortedSet = new LinkedHashSet<>(originalSet.size());

        // Entries are ordered by the string form of their keys, so non-String keys still sort
        // without a ClassCastException.
        for (Map.Entry<Object, Object> entry : originalSet.stream().sorted(new KeyComparator())
        		.collect(Collectors.toList())) {
            sortedSet.add(entry);
        }

        return sortedSet;
    }
    
	@Override
	public synchronized Enumeration<Object> keys() {
        // Properties.store walks keys() in some JDKs, so sorting here is what makes the saved file
        // come out sorted.
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
    }
    
    /**
     * Reads the present commented settings of the following form:
     * 
     * # someAttribute = some value
     * 
     * @return the sorted commented settings, or null if the file could not be read
     */
    public synchronized Enumeration<String> readCommentedSettings() {
    	BufferedReader br = null;
 		try {
 			// Always reads the shared properties file, not this object's contents.
 			br = new BufferedReader(new FileReader(DragonflyConfig.PROPERTIES_FILE));
 		    
 		    Set<String> commentedSettings = new TreeSet<String>();
 		    String line = br.readLine();
 	 	    while (line != null) {
 	 	    	// Only comment lines holding an '=' count as commented-out settings; a plain "#"
 	 	    	// comment line is skipped.
 	 	    	if ( line.startsWith("#") && line.contains("=")) {
 	 	    		commentedSettings.add(line);
 	 	    	}
 	 	    	line = br.readLine();
 	 	    }
 		 	    
 		    // The TreeSet sorts the collected lines and drops exact duplicate lines.
 		    return Collections.enumeration( commentedSettings );
 		} catch (Exception e) {
 		} finally {
 			if (null != br) {
 				try {
 					br.close();
 				} catch (IOException e) {
 				}		
 			}
 		}
 		// Reached only when opening or reading failed, so callers must handle null.
 		return null;
    }
    
    /**
     * Add in previous commented settings
     */
    public synchronized void appendCommentedSettings(Enumeration<String> commentedSettings) {
    	// Null, as returned by a failed read, means nothing is appended.
    	if ( commentedSettings == null ) return;
    	BufferedWriter bw = null;
 		try {
 			// Opens in append mode so the freshly stored properties are kept and the old lines go
 			// after them.
 			bw = new BufferedWriter(new FileWriter(DragonflyConfig.PROPERTIES_FILE, true));
 		    // The header is written only when at least one line follows, so an empty enumeration
 		    // leaves the file unchanged.
 		    if ( commentedSettings.hasMoreElements() ) {
 		    	bw.write("\r\n#Commented settings found in previous file version\r\n");
 		    }
 		    while (commentedSettings.hasMoreElements()) {
 		    	// CRLF line endings are written on every platform.
 		    	bw.write(commentedSettings.nextElement() + "\r\n");
 		    }
 		
 		} catch (Exception e) { 	
 		} finally {
 			if ( bw != null ) {
 				try {
 					bw.close();
 				} catch (IOException e) {
 				}			
 			}
 		}
    }
}
