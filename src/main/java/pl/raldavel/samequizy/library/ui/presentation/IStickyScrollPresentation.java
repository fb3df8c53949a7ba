/*
 * Sets up header and footer views by id, pins each at a relative Y, and frees them.
 */
package pl.raldavel.samequizy.library.ui.presentation;

public interface IStickyScrollPresentation {
    void initHeaderView(final int id);
    void initFooterView(final int id);
    void stickHeader(final int relativeY);
    void stickFooter(final int relativeY);
    void freeHeader();
    void freeFooter();
}
