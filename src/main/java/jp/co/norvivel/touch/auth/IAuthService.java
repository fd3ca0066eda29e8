/*
 * Defines a remote interface of sixteen methods, plus a caller-side proxy that turns each call
 * into a synchronous binder transaction. Proxy wraps an IBinder. Each method obtains a request and
 * a reply Parcel, writes the interface token and then its arguments in declaration order, and
 * calls transact with its own fixed code from 1 to 16. It then rethrows any exception the reply
 * carries, reads the result if the method returns one, and recycles both parcels in a finally
 * block. Callbacks are sent as binder objects, not copied by value, so the receiver can call back
 * into the caller.
 */
package jp.co.norvivel.touch.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Extends IInterface, so every implementation, Proxy included, must also supply asBinder.
 */
public interface IAuthService extends IInterface {

    /**
     * Transaction 1: str and str2 are written in that order, and nothing comes back except a
     * possible remote exception.
     */
    void authUser(String str, String str2) throws RemoteException;

    /**
     * Transaction 9: the result comes back as an int, and any nonzero value means true.
     */
    boolean deleteAuthInfo() throws RemoteException;

    /**
     * Transaction 7: the only method that sends a string list, written after str and before the
     * callback binder.
     */
    void getAkamaiToken(String str, List<String> list, IAuthCallback iAuthCallback) throws RemoteException;

    String getAppIdentifier() throws RemoteException;

    /**
     * Transaction 12: one String goes in and one String comes back.
     */
    String getArrayValues(String str) throws RemoteException;

    String getHttpsSessionKey() throws RemoteException;

    void getOneTimeKey(IAuthCallback iAuthCallback) throws RemoteException;

    /**
     * Transaction 4: z is sent as 1 or 0, and the reply holds one string.
     */
    String getSessionHeaderName(boolean z) throws RemoteException;

    void getSessionKey(boolean z, IAuthCallback iAuthCallback) throws RemoteException;

    String getStringValue(String str) throws RemoteException;

    String getUserId() throws RemoteException;

    /**
     * Transaction 8: sends nothing after the interface token and decodes its reply int the same
     * way deleteAuthInfo does.
     */
    boolean lockAuthWorking() throws RemoteException;

    /**
     * Transaction 13 has the same wire shape as setStringValue (11), two strings in and nothing
     * out, so only the code tells the two apart.
     */
    void setArrayValues(String str, String str2) throws RemoteException;

    void setStringValue(String str, String str2) throws RemoteException;

    void updateContractInfo(IAuthCallback iAuthCallback) throws RemoteException;

    /**
     * Transaction 5 is marshalled exactly like getSessionKey (z as an int, then the callback
     * binder), so the receiver can only tell the two apart by code.
     */
    void updateSessionKey(boolean z, IAuthCallback iAuthCallback) throws RemoteException;

    /**
     * Abstract Binder subclass that declares this interface but implements none of its methods
     * here, so any instantiable subclass must supply them; the nested Proxy is the caller-side
     * counterpart that reaches such an object through an IBinder.
     */
    public static abstract class Stub extends Binder implements IAuthService {
        /**
         * Assigned in the static block rather than inline, so it is not a compile-time constant
         * and every read goes to the field at run time.
         */
        public static final int DEFAULT_VALUE;

        static {
            DEFAULT_VALUE = 0;
        }

        /**
         * Holds no state beyond mRemote; each call obtains its own pair of parcels and returns
         * both before it exits.
         */
        public static class Proxy implements IAuthService {
            /**
             * Public and not final, so it can be reassigned after construction; every method reads
             * it again at transact time.
             */
            public IBinder mRemote;

            /**
             * iBinder is stored as given; if it is null, each method obtains and writes its
             * parcels and then fails with a NullPointerException at transact, and finally still
             * recycles both.
             */
            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, so writing this proxy into a parcel passes on
                // the original remote reference.
                return mRemote;
            }

            @Override
            public void authUser(String str, String str2) throws RemoteException {
                // obtain is the request and obtain2 the reply; both come from the Parcel pool and
                // must be recycled once, which the finally block ensures even when transact or
                // readException throws.
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    // The token goes first so the receiver can check that the parcel is addressed
                    // to this interface before it reads any arguments.
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    // Flags 0 make this a blocking two-way call: transact returns only after the
                    // receiver has filled obtain2.
                    if (!mRemote.transact(1, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    // If the remote side wrote an exception into the reply, it is rethrown here as
                    // a local one; with no exception marker, reading simply moves past the status
                    // header.
                    obtain2.readException();
                } finally {
                    // Recycled parcels go back to the pool, so neither may be touched afterward;
                    // the order of the two recycle calls does not matter.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void updateContractInfo(IAuthCallback iAuthCallback) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // The null check avoids calling asBinder on a null callback; a null binder is
                    // written instead, and the receiver reads it back as null.
                    obtain.writeStrongBinder(iAuthCallback != null ? iAuthCallback.asBinder() : null);
                    if (!mRemote.transact(2, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void getSessionKey(boolean z, IAuthCallback iAuthCallback) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Booleans are sent as ints: true writes 1 and false writes 0. The int comes
                    // before the callback binder, and the receiver must read them in that same
                    // order, since parcels are read by position.
                    obtain.writeInt(z ? 1 : 0);
                    obtain.writeStrongBinder(iAuthCallback != null ? iAuthCallback.asBinder() : null);
                    if (!mRemote.transact(3, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getSessionHeaderName(boolean z) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    obtain.writeInt(z ? 1 : 0);
                    if (!mRemote.transact(4, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    // The string must be read here, before finally recycles obtain2. A null string
                    // written by the service reads back as null.
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void updateSessionKey(boolean z, IAuthCallback iAuthCallback) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    obtain.writeInt(z ? 1 : 0);
                    obtain.writeStrongBinder(iAuthCallback != null ? iAuthCallback.asBinder() : null);
                    if (!mRemote.transact(5, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void getOneTimeKey(IAuthCallback iAuthCallback) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // The callback binder is the only argument, and nothing is read from the reply
                    // besides the exception status.
                    obtain.writeStrongBinder(iAuthCallback != null ? iAuthCallback.asBinder() : null);
                    if (!mRemote.transact(6, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void getAkamaiToken(String str, List<String> list, IAuthCallback iAuthCallback) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    obtain.writeString(str);
                    // writeStringList records the size and then each element, or a null marker for
                    // a null list, so the receiver can rebuild the list element by element.
                    obtain.writeStringList(list);
                    obtain.writeStrongBinder(iAuthCallback != null ? iAuthCallback.asBinder() : null);
                    if (!mRemote.transact(7, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean lockAuthWorking() throws RemoteException {
                // Starts false so that a reply int of 0 gives false; any nonzero int, such as 1 or
                // 2, sets it to true.
                boolean z = false;
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    if (!mRemote.transact(8, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean deleteAuthInfo() throws RemoteException {
                // Same decoding as lockAuthWorking, on transaction 9.
                boolean z = false;
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    if (!mRemote.transact(9, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getStringValue(String str) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Only str is sent, and the reply string is read after the exception check.
                    obtain.writeString(str);
                    if (!mRemote.transact(10, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setStringValue(String str, String str2) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Swapping these two writes would hand the receiver its arguments reversed,
                    // because parcels carry no names, only positions.
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    if (!mRemote.transact(11, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getArrayValues(String str) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Same shape as getStringValue but code 12, so the two are told apart only by
                    // the transaction code.
                    obtain.writeString(str);
                    if (!mRemote.transact(12, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setArrayValues(String str, String str2) throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    if (!mRemote.transact(13, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getAppIdentifier() throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Nothing follows the token, and the reply string is the whole result.
                    if (!mRemote.transact(14, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getUserId() throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Same shape as getAppIdentifier but code 15.
                    if (!mRemote.transact(15, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getHttpsSessionKey() throws RemoteException {
                android.os.Parcel obtain = Parcel.obtain();
                android.os.Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.norvivel.touch.auth.IAuthService");
                    // Code 16 is the highest in use. Each code must stay unique across all
                    // methods, because the receiver chooses the method by code alone.
                    if (!mRemote.transact(16, obtain, obtain2, 0)) {
                        int fallback = IAuthService.Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
