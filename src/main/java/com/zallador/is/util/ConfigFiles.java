package com.zallador.is.util;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

/**
 * Utility class to manage files containing a marshaled IData object.
 */
public class ConfigFiles {
    private File configDir;
    private Coder coder;
    private String ext;
    
    /**
     * Initialize a ConfigFiles object.
     * 
     * @param cfgDir A File object that contains the name of the directory 
     *               that contains the files.  
     * @param coder The Coder object to decode/encode the files.
     * @param ext The filename extension to use.  If no leading period, it will be added.
     */    
    public ConfigFiles(File cfgDir, Coder coder, String ext) {    	
    	// Without server resources the given directory is ignored and files go to the working
    	// directory, falling back to "." when user.dir is unset.
    	if( Server.getResources() == null ) {
    		this.configDir = new File(System.getProperty("user.dir", "."));
    	} else {
    		this.configDir = cfgDir;
    	}    	
        if (configDir.exists() == false) {
            // The result of mkdirs is not checked, so a directory that cannot be created only
            // shows up later as a failed read or write.
            configDir.mkdirs();
        }
        this.coder = coder; 
        // A null ext throws here; "json" and ".json" both end up as ".json".
        if( ext.startsWith(".") ) {
        	this.ext = ext;
        } else {
        	this.ext = "." + ext;
        }
    }

    /**
     * Get coder.
     * @return Coder
     */
    private Coder getCoder() {
    	// Pretty printing is switched on for the shared coder each time it is fetched, so files
    	// written through a JSON coder are always indented.
    	if( coder instanceof JSONCoder ) {
    		((JSONCoder)coder).setPrettyPrint(true);
    	}
    	return coder;
    }
    
    /**
     * Get the filename extension.
     * 
     * @return String
     */
    private String getExtension() {
    	return ext;
    }
    
    /**
     * Construct the filename.  If the filename already ends with the configured extension,
     * then we use the name as-is.
     * 
     * @param name Filename
     * @return The full filename including extension.
     */
    private String makeFilename(String name) {
        // A name that already carries the extension is kept, so "a.json" and "a" address the same
        // file rather than "a.json.json".
        if( name.endsWith(getExtension()) ) {
        	return name;
        }
        return name + getExtension();     	
    }
    
    
    /**
     * Store an marshaled IData object to file.
     * 
     * @param name Filename
     * @param data IData object 
     * @throws IOException 
     */
    public void write(String name, IData data) throws IOException {
        File f = new File(configDir, makeFilename(name));
        // Creating the file first means an empty file can be left behind if encoding then fails.
        f.createNewFile();

        Coder coder = getCoder();
        coder.writeToFile(f, Values.use(data));        
    }


    /**
     * Return an IData object from a file.
     * 
     * @param name Filename
     * @return IData
     * @throws IOException
     */
    public IData read(String name) throws IOException {        
        File file = new File(configDir, makeFilename(name));    	
        return read(file);
    }    
        

    /**
     * Return an IData object from a file.
     * 
     * @param file File object
     * @return IData object or IDataFactory.create() if file not found.
     * @throws IOException
     */
    public IData read(File file) throws IOException {
        IData data = null;        
        if( file.exists() ) {
        	final Coder coder = getCoder();
            try {                    
                Values vals = coder.readFromFile(file);
                // A coder that returns null for an existing file yields an empty IData, the same
                // as a missing file.
                data = vals == null ? IDataFactory.create() : vals.getIData();
            } catch (Throwable e) {
            	// Any failure while decoding, including runtime errors, reaches the caller as an
            	// IOException with the original cause.
            	throw new IOException(e);
            }                
        } else {
        	// A missing file is not an error; callers get an empty IData and cannot tell it from
        	// an empty file.
        	data = IDataFactory.create();
        }
        return data;
    }

    /**
     * Remove a file.
     * 
     * @param name Filename
     * @throws IOException
     */
    public void deleteFile(String name) throws IOException {
        File file = new File(configDir, makeFilename(name));
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Check if file exists.
     * @param name Filename
     * 
     * @return boolean
     * @throws IOException
     */
    public boolean configExists(String name) throws IOException {
        File file = new File(configDir, makeFilename(name));
        return file.exists();            
    }
   
    /**
     * Create a backup of the file.
     * 
     * @param name Filename
     * @throws IOException
     */
    public void createBackup(String name) throws IOException {
        File file = new File(configDir, makeFilename(name));
        Files.backup(file);
    }

    /**
     * Rename the file.  This renames the file to <file>.bak
     * 
     * @param name Filename
     * @throws IOException
     */
    public void renameBackup(String name) throws IOException {
        File file = new File(configDir, makeFilename(name));
        // The old backup is deleted first so the rename target is free; if the rename then fails,
        // neither file is kept under the backup name.
        File backup = removeBackup(name);
        file.renameTo(backup);
    }

    /**
     * Remove backup file <file>.bak
     * 
     * @param name Filename
     * @return File
     */
    public File removeBackup(String name) {
        // The backup name keeps the extension and appends ".bak", for example "a.json.bak".
        File backup = new File(configDir, makeFilename(name) + ".bak");
        if( backup.exists() ) {
        	backup.delete();
        }
        return backup;
    }
    
    /**
     * Read all files of the configured extension and add to list as IData objects.
     * 
     * @param list List of IData objects
     */
    public void readAll(final List<IData> list) {
    	readAll(list, new FileFilter() {
			public boolean accept(File file) {
				// The filter adds each decoded file to the list as a side effect; a file that
				// fails to decode is logged and skipped, not thrown.
				if( file.getName().endsWith(getExtension()) ) {				
					try {						
						list.add(read(file));
						return true;
					} catch (IOException e) {
						Server.logError(e);						
					}
				}
				return false;
			}
    	});
    }
    
    /**
     * Apply the FileFilter to all files in the configuration directory.  Adding entries
     * to the list is left to the filter.
     * 
     * @param list List of IData objects
     * @param filter The FileFilter to apply.
     */
    public void readAll(final List<IData> list, FileFilter filter) {
    	// The array returned by listFiles is discarded because the filter has already filled the
    	// list; a missing directory simply adds nothing.
    	configDir.listFiles(filter);
    }
}
