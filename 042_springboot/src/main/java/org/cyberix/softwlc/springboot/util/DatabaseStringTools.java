/*
 * Provides static string helpers for database configuration: trimming required values, splitting
 * comma-separated properties, turning prefixed names into Spring resources, and reflective
 * toString for settings objects. It holds no state and cannot be instantiated.
 */
package org.cyberix.softwlc.springboot.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public final class DatabaseStringTools {
	private static final Logger log = LoggerFactory.getLogger(DatabaseStringTools.class);

	public static final String CLASSPATH_PREFIX = "classpath:";
	public static final String FILE_PREFIX = "file:";
	public static final String HAS_CLASSIFIER = "^[a-z]+:.*";

	@NotNull
	public static String requireNotEmpty(@Nullable String string, @NotNull String message) {
		// Trims first, so null, "" and "   " all throw NullPointerException with the given
		// message, while "  db " returns "db".
		return Objects.requireNonNull(StringUtils.trimToNull(string), message);
	}

	@NotNull
	public static List<String> propertyToList(@Nullable String rawProperty) {
		if (StringUtils.isEmpty(rawProperty)) {
			return Collections.emptyList();
		}
		// Only whitespace around commas is removed: "a , b" gives [a, b], but " a,b" keeps the
		// leading space. The result is a fixed-size list.
		return Arrays.asList(rawProperty.split("\\s*,\\s*"));
	}

	@NotNull
	public static List<Resource> toResources(@Nullable Collection<String> resourceNames) {
		if (resourceNames == null || resourceNames.isEmpty()) {
			return Collections.emptyList();
		}

		return resourceNames.stream()
				.map(resourceName -> {
					// "classpath:db/init.sql" becomes a classpath resource at db/init.sql, and
					// "file:/tmp/x.sql" becomes a file at /tmp/x.sql.
					if (resourceName.startsWith(CLASSPATH_PREFIX)) {
						return new ClassPathResource(StringUtils.removeStart(resourceName, CLASSPATH_PREFIX));
					} else if (resourceName.startsWith(FILE_PREFIX)) {
						return new FileSystemResource(StringUtils.removeStart(resourceName, FILE_PREFIX));
					} else if (resourceName.matches(HAS_CLASSIFIER)) {
						throw new IllegalArgumentException("File " + resourceName + " has an unknown classifier");
					} else {
						return new FileSystemResource(StringUtils.removeStart(resourceName, FILE_PREFIX));
					}
				})
				.collect(Collectors.toList());
	}

	@NotNull
	public static String toString(Object object) {
		return toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	@NotNull
	public static String toString(Object object, ToStringStyle style) {
		return new ReflectionToStringBuilder(object, style).toString();
	}

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private DatabaseStringTools() {
		throw new UnsupportedOperationException();
	}
}
