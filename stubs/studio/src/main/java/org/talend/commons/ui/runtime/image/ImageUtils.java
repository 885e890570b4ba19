// Stand-in for the studio host: the studio's helpers around images.
package org.talend.commons.ui.runtime.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.talend.commons.exception.ExceptionHandler;

/**
 * Helpers around images.
 */
public final class ImageUtils {

    private static final Map<URL, String> NATIVE_PATHS = new ConcurrentHashMap<>();

    private ImageUtils() {
    }

    /**
     * The path of a file of the file system that holds the image, so that a browser can show it. An image inside a
     * bundle or a jar is copied to a temporary file once. Null when the descriptor does not come from a URL or the
     * image cannot be read.
     */
    public static String getImageNativePath(ImageDescriptor descriptor) {
        URL url = descriptor == null ? null : Adapters.adapt(descriptor, URL.class);
        if (url == null) {
            return null;
        }
        return NATIVE_PATHS.computeIfAbsent(url, ImageUtils::toNativePath);
    }

    private static String toNativePath(URL url) {
        try {
            URL fileUrl = url;
            if (!"file".equals(url.getProtocol())) { //$NON-NLS-1$
                try {
                    fileUrl = FileLocator.toFileURL(url);
                } catch (IOException | RuntimeException e) {
                    // not a bundle URL, or no framework: the image is copied below
                }
            }
            if ("file".equals(fileUrl.getProtocol())) { //$NON-NLS-1$
                return new File(fileUrl.getPath()).getAbsolutePath();
            }
            String name = new File(url.getPath()).getName();
            Path copy = Files.createTempFile("image", "_" + name); //$NON-NLS-1$ //$NON-NLS-2$
            copy.toFile().deleteOnExit();
            try (InputStream in = url.openStream()) {
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            return copy.toAbsolutePath().toString();
        } catch (IOException e) {
            ExceptionHandler.process(e);
            return null;
        }
    }
}
