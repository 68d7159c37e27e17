/*
 * Shadows AssetManager.open so a run can replace an asset's content. Names found in replaced are
 * served from memory; all others go to the real open through a @Direct reflector call, which runs
 * the original method without re-entering this shadow.
 */
package com.norrero.app.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The installed app's assets: as built, but for those a run installs with other content (push-config.json). */
@Implements(AssetManager.class)
public class InstalledAssets extends ShadowArscAssetManager14 {
    /**
     * Keys must match the file name passed to open exactly. The map is concurrent because host
     * code fills and clears it while app code may be reading.
     */
    public static final Map<String, byte[]> replaced = new ConcurrentHashMap<>();

    @RealObject private AssetManager real;

    @Implementation
    protected InputStream open(String fileName, int accessMode) throws IOException {
        byte[] content = replaced.get(fileName);
        // Each open of a replaced asset gets a fresh stream over the same bytes, and accessMode is
        // ignored for it.
        return content != null ? new ByteArrayInputStream(content) : reflector(Opener.class, real).open(fileName, accessMode);
    }

    @ForType(AssetManager.class)
    interface Opener {
        @Direct
        InputStream open(String fileName, int accessMode);
    }
}
