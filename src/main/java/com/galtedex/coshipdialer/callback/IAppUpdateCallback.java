/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.callback;
/**
 * onApplicationChanged: the server no longer accepts this version. onApplicationNew: a newer
 * version is offered. onAdvertisementChanged: a new advert pack was unpacked.
 */
public interface IAppUpdateCallback extends android.os.IInterface
{
  /** Default implementation for IAppUpdateCallback. */
  public static class Default implements com.galtedex.coshipdialer.callback.IAppUpdateCallback
  {
    @Override public void onApplicationChanged() throws android.os.RemoteException
    {
    }
    @Override public void onApplicationNew() throws android.os.RemoteException
    {
    }
    @Override public void onAdvertisementChanged() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.callback.IAppUpdateCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.callback.IAppUpdateCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.callback.IAppUpdateCallback interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.callback.IAppUpdateCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.callback.IAppUpdateCallback))) {
        return ((com.galtedex.coshipdialer.callback.IAppUpdateCallback)iin);
      }
      return new com.galtedex.coshipdialer.callback.IAppUpdateCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onApplicationChanged:
        {
          data.enforceInterface(descriptor);
          this.onApplicationChanged();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onApplicationNew:
        {
          data.enforceInterface(descriptor);
          this.onApplicationNew();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onAdvertisementChanged:
        {
          data.enforceInterface(descriptor);
          this.onAdvertisementChanged();
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.callback.IAppUpdateCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onApplicationChanged() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onApplicationChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onApplicationChanged();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onApplicationNew() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onApplicationNew, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onApplicationNew();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onAdvertisementChanged() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onAdvertisementChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onAdvertisementChanged();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.galtedex.coshipdialer.callback.IAppUpdateCallback sDefaultImpl;
    }
    static final int TRANSACTION_onApplicationChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onApplicationNew = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onAdvertisementChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.callback.IAppUpdateCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.callback.IAppUpdateCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onApplicationChanged() throws android.os.RemoteException;
  public void onApplicationNew() throws android.os.RemoteException;
  public void onAdvertisementChanged() throws android.os.RemoteException;
}
