/*
 * Checks that the IRecognitionListener Proxy and Stub carry every callback and its arguments
 * across a binder. A Stub records each call as a string, and RemoteBinder wraps it so asInterface
 * returns a Proxy. Each call on the Proxy is then parceled, delivered through onTransact and
 * recorded in order. The test also checks the descriptor the stub answers to
 * INTERFACE_TRANSACTION.
 */
package com.iflytek.viafly.business.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import com.solvodor.iwds.RemoteBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IRecognitionListenerTest {

    private static List<RecognizerResult> results(String... texts) {
        List<RecognizerResult> list = new ArrayList<RecognizerResult>();
        for (String text : texts)
            list.add(new RecognizerResult(text));
        return list;
    }

    /**
     * Appends each text followed by a semicolon: results("a", "b") prints "a;b;".
     */
    private static String texts(List<RecognizerResult> list) {
        StringBuilder builder = new StringBuilder();
        for (RecognizerResult result : list)
            builder.append(result.text).append(';');
        return builder.toString();
    }

    @Test
    public void everyCallReachesTheListenerAcrossBinder() throws Exception {
        final List<String> calls = new ArrayList<String>();
        IRecognitionListener.Stub listener = new IRecognitionListener.Stub() {
            public void onBeginningOfSpeech() { calls.add("begin"); }
            public void onEndOfSpeech() { calls.add("end"); }
            public void onVolumeChanged(int volume) { calls.add("volume " + volume); }
            public void onError(int error) { calls.add("error " + error); }
            public void onResults(List<RecognizerResult> list) { calls.add("results " + texts(list)); }
            public void onPartialResults(List<RecognizerResult> list) { calls.add("partial " + texts(list)); }
            public void onSearchResults(List<RecognizerResult> list, int errorCode) {
                calls.add("search " + texts(list) + " " + errorCode);
            }
            public void onUploadCustomData(String dataID, int errorCode, int languageMode) {
                calls.add("upload " + dataID + " " + errorCode + " " + languageMode);
            }
            public void onDownloadCustomData(byte[] data, int errorCode) {
                calls.add("download " + Arrays.toString(data) + " " + errorCode);
            }
        };
        IBinder remote = RemoteBinder.of(listener);
        IRecognitionListener recognizer = IRecognitionListener.Stub.asInterface(remote);
        // A different object shows the calls go through the Proxy and not straight to the stub.
        assertTrue(recognizer != listener);

        // The list is checked right after these calls with no waiting, so each call must reach the
        // stub before it returns.
        recognizer.onBeginningOfSpeech();
        recognizer.onVolumeChanged(42);
        recognizer.onPartialResults(results("hel", "help"));
        recognizer.onEndOfSpeech();
        recognizer.onResults(results("hello", "hallo", "hollow"));
        recognizer.onSearchResults(results("weather", "whether"), 7);
        recognizer.onError(20006);
        recognizer.onUploadCustomData("contacts", 0, 2);
        // The -2 byte checks that signed values survive the byte array round trip.
        recognizer.onDownloadCustomData(new byte[] { 1, -2, 3 }, 5);

        assertEquals(Arrays.asList("begin", "volume 42", "partial hel;help;", "end",
                "results hello;hallo;hollow;", "search weather;whether; 7", "error 20006",
                "upload contacts 0 2", "download [1, -2, 3] 5"), calls);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION makes the stub write its descriptor into the reply.
        remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        assertEquals("com.iflytek.viafly.business.speech.IRecognitionListener", reply.readString());
    }
}
