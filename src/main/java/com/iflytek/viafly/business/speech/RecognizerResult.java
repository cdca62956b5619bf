/*
 * Parcelable holder for one recognized text: writeToParcel writes the single string and CREATOR
 * reads it back, so any new field must be written and read in the same order.
 */
package com.iflytek.viafly.business.speech;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recognition result: its text.
 */
public class RecognizerResult
  implements Parcelable
{
  public static final Parcelable.Creator<RecognizerResult> CREATOR = new Parcelable.Creator<RecognizerResult>()
  {
    public RecognizerResult createFromParcel(Parcel source)
    {
      return new RecognizerResult(source.readString());
    }

    public RecognizerResult[] newArray(int size)
    {
      return new RecognizerResult[size];
    }
  };

  public String text;

  public RecognizerResult(String text)
  {
    this.text = text;
  }

  public int describeContents()
  {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.text);
  }
}
