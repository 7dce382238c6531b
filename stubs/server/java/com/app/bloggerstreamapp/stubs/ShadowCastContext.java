// Stand-in for the Play services Cast module (device-side, absent under Robolectric): a Robolectric shadow whose
// CastContext is a mock, so screens with a cast button run and tests can start a session on it.
package com.app.bloggerstreamapp.stubs;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CastContext.class)
public class ShadowCastContext {
    private static CastContext instance;

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = mock(CastContext.class, RETURNS_DEEP_STUBS);
            // CastButtonFactory hands this selector to MediaRouteButton; a deep-stub mock selector fails there.
            when(instance.getMergedSelector()).thenReturn(MediaRouteSelector.EMPTY);
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }
}
