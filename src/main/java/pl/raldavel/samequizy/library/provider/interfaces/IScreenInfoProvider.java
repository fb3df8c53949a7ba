/*
 * Contract for reporting screen width and height as integers.
 */
package pl.raldavel.samequizy.library.provider.interfaces;

public interface IScreenInfoProvider {
    int getScreenWidth();
    int getScreenHeight();
}
