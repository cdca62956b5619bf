/*
 * Binder interface that carries speech recognition events between processes. Stub is the receiving
 * side: onTransact reads a transaction code and its arguments from a Parcel and calls the matching
 * abstract method. Proxy is the sending side: each method writes the interface token and its
 * arguments into a Parcel and sends them under a fixed code. Both sides must agree on the codes
 * and on the order of values. Every call is one-way, so senders never wait for a reply.
 */
package com.iflytek.viafly.business.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IRecognitionListener
  extends IInterface
{
  public abstract void onBeginningOfSpeech()
    throws RemoteException;

  public abstract void onDownloadCustomData(byte[] resultData, int errorCode)
    throws RemoteException;

  public abstract void onEndOfSpeech()
    throws RemoteException;

  public abstract void onError(int error)
    throws RemoteException;

  public abstract void onPartialResults(List<RecognizerResult> results)
    throws RemoteException;

  public abstract void onResults(List<RecognizerResult> results)
    throws RemoteException;

  public abstract void onSearchResults(List<RecognizerResult> results, int errorCode)
    throws RemoteException;

  public abstract void onUploadCustomData(String dataID, int errorCode, int languageMode)
    throws RemoteException;

  public abstract void onVolumeChanged(int volume)
    throws RemoteException;

  /**
   * Implementations extend Stub and supply the nine callbacks; Binder routes incoming transactions
   * to onTransact.
   */
  public static abstract class Stub extends Binder
    implements IRecognitionListener
  {
    public Stub()
    {
      // Registers this object under the descriptor so that queryLocalInterface in asInterface can
      // find it within the same process.
      attachInterface(this, "com.iflytek.viafly.business.speech.IRecognitionListener");
    }

    /**
     * Returns null for null, and the local object itself when obj lives in this process. Otherwise
     * it returns a Proxy that turns each call into a transaction.
     */
    public static IRecognitionListener asInterface(IBinder obj)
    {
      if (obj == null)
        return null;

      IInterface iin = obj.queryLocalInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
      if ((iin != null) && (iin instanceof IRecognitionListener))
        return (IRecognitionListener)iin;

      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Codes follow this order, not the declaration order above: 1 begin, 2 end, 3 volume, 4 error,
     * 5 results, 6 search results, 7 partial, 8 upload, 9 download. Other codes go to Binder's
     * default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case 1:
        // enforceInterface rejects a parcel whose leading token is not this descriptor, so a
        // parcel built for another interface cannot reach the callback.
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        onBeginningOfSpeech();
        break;
      case 2:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        onEndOfSpeech();
        break;
      case 3:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        onVolumeChanged(data.readInt());
        break;
      case 4:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        onError(data.readInt());
        break;
      case 5:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        // Rebuilds the list with RecognizerResult.CREATOR, matching the writeTypedList call in
        // Proxy.onResults.
        onResults(data.createTypedArrayList(RecognizerResult.CREATOR));
        break;
      case 6:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        // Reads the list before the int because Proxy.onSearchResults writes them in that order;
        // changing either side alone garbles both values.
        onSearchResults(data.createTypedArrayList(RecognizerResult.CREATOR), data.readInt());
        break;
      case 7:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        onPartialResults(data.createTypedArrayList(RecognizerResult.CREATOR));
        break;
      case 8:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        // Java evaluates arguments left to right, so the string, then errorCode, then languageMode
        // are read in the order Proxy wrote them.
        onUploadCustomData(data.readString(), data.readInt(), data.readInt());
        break;
      case 9:
        data.enforceInterface("com.iflytek.viafly.business.speech.IRecognitionListener");
        onDownloadCustomData(data.createByteArray(), data.readInt());
        break;
      // Answers a descriptor query with the interface name and nothing else.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.iflytek.viafly.business.speech.IRecognitionListener");
        break;
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      }

      // Nothing is written to reply for codes 1 to 9, in keeping with Proxy sending them one-way
      // without a reply parcel.
      return handled;
    }

    /**
     * Sending side, used when the IBinder belongs to another process; its only state is the target
     * binder.
     */
    private static class Proxy
      implements IRecognitionListener
    {
      private IBinder remote;

      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        // Returns the remote binder rather than this, so handing the proxy on passes along the
        // real target.
        return this.remote;
      }

      public void onBeginningOfSpeech()
        throws RemoteException
      {
        // Parcel.obtain takes a pooled parcel, and the finally block returns it with recycle even
        // when transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          // FLAG_ONEWAY with a null reply makes transact return without waiting for the receiver
          // to run onBeginningOfSpeech.
          this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onDownloadCustomData(byte[] resultData, int errorCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          // The byte array goes first, then the int; Stub case 9 reads createByteArray and then
          // readInt in the same order.
          data.writeByteArray(resultData);
          data.writeInt(errorCode);
          this.remote.transact(9, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onEndOfSpeech()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onError(int error)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          data.writeInt(error);
          this.remote.transact(4, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onPartialResults(List<RecognizerResult> results)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          // writeTypedList flattens each RecognizerResult, and Stub case 7 restores them with
          // createTypedArrayList.
          data.writeTypedList(results);
          this.remote.transact(7, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onResults(List<RecognizerResult> results)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          data.writeTypedList(results);
          this.remote.transact(5, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onSearchResults(List<RecognizerResult> results, int errorCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          data.writeTypedList(results);
          data.writeInt(errorCode);
          this.remote.transact(6, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onUploadCustomData(String dataID, int errorCode, int languageMode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          data.writeString(dataID);
          data.writeInt(errorCode);
          data.writeInt(languageMode);
          // Code 8 must stay in step with the Stub case that reads a string and then two ints.
          this.remote.transact(8, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onVolumeChanged(int volume)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.iflytek.viafly.business.speech.IRecognitionListener");
          data.writeInt(volume);
          this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
