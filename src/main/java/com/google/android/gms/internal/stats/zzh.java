/*
 * Holds a replaceable zze. Field b starts as the shared default a, and zza returns whatever b
 * holds at that moment.
 */
package com.google.android.gms.internal.stats;

import c.b.a.b.h.f.b_2;

public final class zzh {
    public static final zze a = new b_2();
    /**
     * Because b is volatile, a replacement written on one thread is seen by zza on any other.
     */
    public static volatile zze b = a;

    public static zze zza() {
        return b;
    }
}
