// Stand-in for the studio host: the studio's provider of shared icons.
package org.talend.commons.ui.runtime.image;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Gives the descriptors of the shared icons.
 */
public final class ImageProvider {

    private ImageProvider() {
    }

    /**
     * The descriptor of the icon; the missing-image descriptor when its resource is not found.
     */
    public static ImageDescriptor getImageDesc(EImage image) {
        URL url = EImage.class.getResource(image.getPath());
        if (url == null) {
            return ImageDescriptor.getMissingImageDescriptor();
        }
        return ImageDescriptor.createFromURL(url);
    }
}
