/*
 * No-op callback base for data requests. Each method takes the GizDataAccessSource with an error
 * code and description, and didLoadData also takes a JSONArray of results.
 */
package com.gizwits.gizdataaccess.listener;

import com.gizwits.gizdataaccess.GizDataAccessSource;
import com.gizwits.gizdataaccess.entity.GizDataAccessErrorCode;

import org.json.JSONArray;

public class GizDataAccessSourceListener {
    public void didSaveData(GizDataAccessSource source,
            GizDataAccessErrorCode result, String description) {
    }

    public void didLoadData(GizDataAccessSource source, JSONArray result,
            GizDataAccessErrorCode errorCode, String description) {
    }
}
