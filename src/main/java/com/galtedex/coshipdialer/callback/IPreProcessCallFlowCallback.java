/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.callback;
/**
 * States of INetService.callPhoneIntelligent, told before the call is placed: 0 the call goes
 * app-to-app; 1 the callee has no account, 2 the callee is offline, 3 the callee's network is
 * poor or could not be asked (1 to 3: the call goes through the phone gateway); below 0 the call
 * cannot be made.
 */
public interface IPreProcessCallFlowCallback extends android.os.IInterface
{
  /** Default implementation for IPreProcessCallFlowCallback. */
  public static class Default implements com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback
  {
    @Override public void onPreProcessCallFlowStateChanged(int nState) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback))) {
        return ((com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback)iin);
      }
      return new com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onPreProcessCallFlowStateChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onPreProcessCallFlowStateChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback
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
      @Override public void onPreProcessCallFlowStateChanged(int nState) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(nState);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onPreProcessCallFlowStateChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onPreProcessCallFlowStateChanged(nState);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback sDefaultImpl;
    }
    static final int TRANSACTION_onPreProcessCallFlowStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onPreProcessCallFlowStateChanged(int nState) throws android.os.RemoteException;
}
