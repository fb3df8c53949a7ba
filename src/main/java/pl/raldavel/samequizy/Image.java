package pl.raldavel.samequizy;

/**
 * Gson model of one WordPress media size (see ThumbnailImage); no field of it is read.
 */
public class Image {
}
