/*
 * Subclass of a_2 with final overrides: finalize does nothing, and close always throws.
 */
package com.google.android.gms.internal.stats;

import c.b.a.b.h.f.a_2;

public final class zzd extends a_2 {
    @Override
    public final void finalize() {
    }

    @Override
    public final void close() {
        throw null;
    }
}
