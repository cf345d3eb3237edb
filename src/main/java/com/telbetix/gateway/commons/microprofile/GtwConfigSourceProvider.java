/*
 * Supplies MicroProfile config sources read from files on disk, one source per file, named by the
 * file name. Files with the configured extension are loaded as UTF-8, first from the base config
 * folder, which is created if missing, and then from the plugins folder. Each file's Properties
 * sit alone in a list that is passed to GtwConfigSource.
 */
package com.telbetix.gateway.commons.microprofile;

import com.telbetix.gateway.commons.config.ConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.eclipse.microprofile.config.spi.ConfigSourceProvider;

public class GtwConfigSourceProvider implements ConfigSourceProvider {
	
	/**
	 * Rebuilt from scratch on each getConfigurationProperties call. Keys are bare file names, so a
	 * plugin file with the same name as a base file replaces that entry.
	 */
	private static Map<String, ArrayList<Properties>> mapConfigs;

	@Override
	public Iterable<ConfigSource> getConfigSources(ClassLoader classLoader) {
		List<ConfigSource> listConfigSources = new ArrayList<>();
		
		for (Map.Entry<String, ArrayList<Properties>> config : getConfigurationProperties().entrySet()) {
			listConfigSources.add(new GtwConfigSource(config.getKey(), config.getValue()));
		}

				
		return listConfigSources;
	}
	
	private Map<String, ArrayList<Properties>> getConfigurationProperties() {

		File baseFile = new File(ConfigHelper.CONFIG_BASEPATH);
		
		if (!baseFile.exists()) {
			// The result of mkdirs is not checked; a folder that still does not exist is handled
			// by the null check below.
			baseFile.mkdirs();
		}
		
		mapConfigs = new HashMap<>();
		File folder = new File(ConfigHelper.CONFIG_BASEPATH);
		
	    FilenameFilter propertiesFileFilter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            if (name.endsWith(ConfigHelper.CONFIGFILE_EXTENSION)) return true;
	            else return false;
	        }
	    };
		
	    File[] files = folder.listFiles( propertiesFileFilter );
	    // A base folder that could not be created lists as null and gives no sources.
	    if (files == null) files = new File[0];
	 
		Properties props = null;
		for (File file : files) {
			
			ArrayList<Properties> propsList = new ArrayList<>();
			try {
				// The path is the base path string joined directly to the name, so CONFIG_BASEPATH
				// has to end with a separator.
				String filePath = ConfigHelper.CONFIG_BASEPATH + file.getName() ;
				try (InputStream input = new FileInputStream(filePath)) {
				
					props = new Properties();
					// Reads through a UTF-8 reader instead of load(InputStream), which would
					// decode the file as ISO-8859-1.
					props.load(new InputStreamReader(input,  Charset.forName("UTF-8")));
				}
				
				propsList.add(props);
				mapConfigs.put(file.getName(), propsList);
			} catch (IOException e) {
				// An unreadable file is reported and skipped, and the other files still load.
				e.printStackTrace();
			}
		}
		
		
		
		//cerco i file nel folder CONFIG_BASEPLUGINSPROPS
		
		folder = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS);
		
	    propertiesFileFilter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            if (name.endsWith(ConfigHelper.CONFIGFILE_EXTENSION)) return true;
	            else return false;
	        }
	    };
		
	    files = folder.listFiles( propertiesFileFilter );
	 
		props = null;
		// A missing plugins folder lists as null and adds no sources.
		if (files != null) {
			for (File file : files) {
				
				ArrayList<Properties> propsList = new ArrayList<>();
				try {
					String propertiesFile = ConfigHelper.CONFIG_BASEPLUGINSPROPS + file.getName() ;
					try (InputStream input = new FileInputStream(propertiesFile)) {
					
						props = new Properties();
						props.load( new InputStreamReader(input,  Charset.forName("UTF-8")));
					}
					propsList.add(props);
					mapConfigs.put(file.getName(), propsList);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
		
		return mapConfigs;
	}

}
