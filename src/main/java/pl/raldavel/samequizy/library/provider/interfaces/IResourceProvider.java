/*
 * Contract for turning one resource id into another and for recycling.
 */
package pl.raldavel.samequizy.library.provider.interfaces;

public interface IResourceProvider {
    int getResourceId(final int resId);
    void recycle();
}
