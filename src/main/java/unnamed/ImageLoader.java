package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images, each a PNG named by its id.
 */
final class ImageLoader {

    static Image loadImage(int id) {
        try {
            // Id 7 loads "/7.png".
            return Image.createImage(new StringBuffer().append('/').append(id).append(".png").toString());
        }
        catch (IOException e) {
            // A missing image is fatal, and the error names its id.
            throw new RuntimeException(new StringBuffer().append(id).append(": ").append(e).toString());
        }
    }
}
