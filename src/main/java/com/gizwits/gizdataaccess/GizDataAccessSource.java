/*
 * Front end for saving and loading data records. saveData and loadData add three things to their
 * own arguments before handing them to DataAccessService: the context from GizDataAccess, this
 * object's clientInfo and listener, and the object itself.
 */
package com.gizwits.gizdataaccess;

import com.gizwits.gizdataaccess.listener.GizDataAccessSourceListener;

import java.util.List;

public class GizDataAccessSource {
    private ClientInfo clientInfo;

    private GizDataAccessSourceListener listener;

    private DataAccessService service;

    public GizDataAccessSource(GizDataAccessSourceListener listener) {
        this.listener = listener;
        // Set to null explicitly, so every call from an object built this way gives the service a
        // null clientInfo.
        this.clientInfo = null;

        service = DataAccessService.getInstance();
    }

    public GizDataAccessSource(String phoneID,String appID,GizDataAccessSourceListener listener) {
        this.listener = listener;
        this.clientInfo = new ClientInfo(phoneID, appID);

        service = DataAccessService.getInstance();
    }

    public void saveData(String token, String productKey,
            String did, List<String> datapointList) {
        // Passes this so the service holds the source object that the listener's didSaveData and
        // didLoadData take as their first argument.
        service.saveData(GizDataAccess.context, clientInfo, this, token, productKey,
                did, datapointList, listener);
    }

    public void loadData(String token, String productKey, String did,
            long startTime, long endTime, int limit, int skip) {
        service.loadData(GizDataAccess.context, clientInfo, this, token,
                productKey, did, startTime, endTime, limit, skip, listener);
    }

}
