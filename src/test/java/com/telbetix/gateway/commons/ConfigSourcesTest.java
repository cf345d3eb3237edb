/*
 * Checks three things. First, that GtwConfigSourceProvider turns .properties files in the base and
 * plugin folders into MicroProfile config sources, ignoring other files. Second, what happens when
 * the base folder is missing or cannot be made. Third, how UrlPropertiesConfig reads URLs once the
 * gtw-url source exists. The tests share folders on disk, so each one writes the files it needs.
 */
package com.telbetix.gateway.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microprofile.GtwConfigSourceProvider;
import com.telbetix.gateway.commons.propertiesUtils.UrlProperties;
import com.telbetix.gateway.commons.propertiesUtils.UrlPropertiesConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.junit.jupiter.api.Test;

/** user.home is a folder under target/, set by the build before ConfigHelper loads. */
class ConfigSourcesTest {

	static void write(String path, String text) throws IOException {
		// Creates the parent folders first, because writeString fails when the folder does not
		// exist.
		Files.createDirectories(Path.of(path).getParent());
		Files.writeString(Path.of(path), text);
	}

	static Map<String, ConfigSource> sources() {
		Map<String, ConfigSource> sources = new HashMap<>();
		// The class loader argument is null. A later source with the same name would replace an
		// earlier one in the map.
		new GtwConfigSourceProvider().getConfigSources(null).forEach(source -> sources.put(source.getName(), source));
		return sources;
	}

	@Test
	void propertiesFilesOfBothFoldersBecomeConfigSources() throws IOException {
		write(ConfigHelper.CONFIG_BASEPATH + "alpha.properties", "a=1\nb=base\n");
		write(ConfigHelper.CONFIG_BASEPLUGINSPROPS + "plugin.properties", "p=\u00e8\n");
		write(ConfigHelper.CONFIG_BASEPATH + "ignored.txt", "x=1\n");

		Map<String, ConfigSource> sources = sources();
		assertEquals("1", sources.get("alpha.properties").getValue("a"));
		assertEquals(110, sources.get("alpha.properties").getOrdinal());
		// Files.writeString writes UTF-8, so this checks that the provider decodes è as UTF-8 too.
		assertEquals("\u00e8", sources.get("plugin.properties").getValue("p"));
		// Only files ending in .properties become sources.
		assertFalse(sources.containsKey("ignored.txt"));
	}

	@Test
	void missingFoldersGiveNoSourcesAndTheBaseFolderIsCreated() throws IOException {
		Path etc = Path.of(System.getProperty("user.home"), "etc");
		if (Files.exists(etc)) {
			try (Stream<Path> paths = Files.walk(etc)) {
				// Deletes the deepest paths first, because File.delete removes a folder only once
				// it is empty.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// a file where the base folder should be: it can't be created
		write(etc.toString(), "");
		// The blocking file is deleted in finally, so later tests can create the folder even if
		// this assertion fails.
		try {
			assertTrue(sources().isEmpty());
		} finally {
			Files.delete(etc);
		}
		// With the file gone there is still nothing to read, but the call creates the base folder,
		// as the next line checks.
		assertTrue(sources().isEmpty());
		assertTrue(new File(ConfigHelper.CONFIG_BASEPATH).isDirectory());
	}

	@Test
	void urlPropertiesAreReadFromTheGtwUrlSource() throws IOException {
		// with no gtw-url source the first read fails, and a later one builds the bean
		Files.deleteIfExists(Path.of(ConfigHelper.CONFIG_BASEPATH + "gtw-url.properties"));
		// Drops the cached Config so that it is rebuilt without any gtw-url source.
		ConfigProviderResolver.instance().releaseConfig(ConfigProvider.getConfig());
		UrlPropertiesConfig config = new UrlPropertiesConfig();
		// With no gtw-url source, the getter throws NullPointerException rather than returning
		// null.
		assertThrows(NullPointerException.class, config::getdUrlProperties);

		write(ConfigHelper.CONFIG_BASEPATH + "gtw-url.properties", "URL.HUB=http://hub:8080\nURL.RESOURCE=http://resources\n");
		// a fresh Config, so that it is built from the files as they are now
		ConfigProviderResolver.instance().releaseConfig(ConfigProvider.getConfig());

		// The same UrlPropertiesConfig instance now succeeds, so the earlier failure was not kept.
		UrlProperties urls = config.getdUrlProperties();
		assertEquals("http://hub:8080", urls.getGateway());
		assertEquals("http://resources", urls.getResourceManager());
		// A URL with no key in the file comes back as null.
		assertNull(urls.getListener());
		// When the third argument is false, ConfigHelper.getConfig gives null for gtw-url even
		// though that source now exists.
		assertNull(ConfigHelper.getConfig(ConfigProvider.getConfig(), "gtw-url", false));
	}
}
