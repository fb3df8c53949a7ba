/*
 * Scratch card callbacks for start and completion, and for progress as a percent along with the
 * reporting layout.
 */
package pl.raldavel.samequizy.scratchcardlayout.listener;

import pl.raldavel.samequizy.scratchcardlayout.ui.ScratchCardLayout;

public interface ScratchListener {
    void onScratchStarted();
    void onScratchComplete();
    void onScratchProgress(ScratchCardLayout scratchCardLayout, int progressPercent);
}
