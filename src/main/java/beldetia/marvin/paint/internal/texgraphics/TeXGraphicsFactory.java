/*
 * Hands out TeXGraphics objects built from a TeXGraphicsConfiguration through a loading cache of
 * at most 1000 entries. On a miss, the cache builds a new object with the function given to the
 * constructor. There are two shared instances: one builds formatted graphics through the
 * constructor, the other builds plain text through createPlainText.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.SimpleLoadingCache;

import java.util.function.Function;

public final class TeXGraphicsFactory {

    public static final int MAXIMUM_CACHE_SIZE = 1000;

    private static final TeXGraphicsFactory DEFAULT_INSTANCE = new TeXGraphicsFactory(CachableTeXGraphics::new);
    private static final TeXGraphicsFactory PLAINTEXT_INSTANCE = new TeXGraphicsFactory(CachableTeXGraphics::createPlainText);

    private final SimpleLoadingCache<TeXGraphicsConfiguration, TeXGraphics> cache;


    /**
     * true selects the formatted instance and false selects the plain-text one.
     */
    public static TeXGraphicsFactory get(boolean isFormatted) {
        return isFormatted ? DEFAULT_INSTANCE : PLAINTEXT_INSTANCE;
    }


    private TeXGraphicsFactory(Function<TeXGraphicsConfiguration, TeXGraphics> factory) {
        cache = SimpleLoadingCache.ofMaximumSize(MAXIMUM_CACHE_SIZE, factory);
    }

    /**
     * Always uses the formatted instance.
     */
    public static TeXGraphics getTeXGraphics(TeXGraphicsConfiguration config) {
        return DEFAULT_INSTANCE.getTeXGraphicsOf(config);
    }
    
    public TeXGraphics getTeXGraphicsOf(TeXGraphicsConfiguration config) {
        return cache.get(config);
    }
}
