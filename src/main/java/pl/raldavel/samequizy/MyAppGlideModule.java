/*
 * Marks the app's Glide module and turns off scanning the manifest for older-style Glide modules.
 */
package pl.raldavel.samequizy;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
